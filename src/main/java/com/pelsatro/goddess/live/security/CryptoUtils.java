/*
 * Gathers the hashing, signing, encryption and encoding helpers of the security package. Digests
 * and MACs are rendered as lowercase hex through toHex, and signRequest chains urlEncode,
 * sortChars and sha256Hex into one request signature. encryptAes and decryptAes derive the AES key
 * and IV from the caller's key in the same two steps, so text encrypted by one decrypts with the
 * other given the same key. getRsaPublicKey and getApkSha256 read the running application's
 * package name and installed file through the application singleton. All methods are static and
 * share no state, and most report failure by returning null instead of throwing.
 */
package com.pelsatro.goddess.live.security;

import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.TVApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

public class CryptoUtils {


    /**
     * Returns the characters of str in ascending UTF-16 code-unit order, e.g. "cab" becomes "abc";
     * duplicates are kept and a null str throws.
     */
    public static String sortChars(String str) {
        char[] chars = str.toCharArray();
        Arrays.sort(chars);
        return new String(chars, 0, chars.length);
    }


    /**
     * Builds a string of length characters, each drawn uniformly from the 62 letters and digits in
     * base; zero or a negative length yields an empty string.
     */
    public static String randomString(int length) {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // A fresh java.util.Random is created on every call and seeded by the runtime, so results
        // differ between calls.
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }


    /**
     * 字符的sha256摘要
     *
     * @param str
     * @return sha摘要
     */
    public static String sha256Hex(String str) {
        String shaStr = null;
        // Converts str to bytes with the platform default charset outside the try, so a null str
        // throws instead of returning null.
        byte[] byteStr = str.getBytes();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(byteStr);
            byte[] messageDigest = digest.digest();
            // Only a missing SHA-256 provider leaves shaStr null; otherwise the 32-byte digest
            // becomes 64 hex characters.
            shaStr = toHex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            //ignore
        }
        return shaStr;
    }


    /**
     * 字节数组的HMAC_sha256 (转化成 hex)
     *
     * @param data 字节数组
     * @param key  密钥
     * @return hex 字符串，出错时为 null
     */
    public static String hmacSha256Hex(byte[] data, String key) {
        String strHmacSha256Hex = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key string's default-charset bytes are the raw HMAC key; a null key or any
            // failure in init or doFinal is caught and yields null.
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            mac.init(secret);
            // The 32-byte MAC is rendered as 64 lowercase hex characters and logged before it is
            // returned.
            strHmacSha256Hex = toHex(mac.doFinal(data));
            LogUtil.info("HMAC_sha256:" + strHmacSha256Hex);
        } catch (Exception e) {
            System.out.println("Error");
        }
        return strHmacSha256Hex;

    }


    /**
     * AES/CFB 加密(明文) (由 key 派生密钥, 密钥再派生后取前16位作为向量, base64)
     *
     * @param data
     * @param key
     * @return 加密结果，出错时为 null
     */
    public static String encryptAes(String data, String key) {
        String resultstring = null;
        try {
            // The key is derived once to give the cipher key, and that result is derived again to
            // supply the IV; decryptAes repeats exactly these steps, so the two methods must stay
            // in step.
            String password = new KeyDeriver().derive(key);
            // The IV is the first 16 characters, which matches the 16-byte AES block when those
            // characters are single-byte; a derived string shorter than 16 throws, and the method
            // then returns null.
            String iv = new KeyDeriver().derive(password).substring(0, 16);

            SecretKeySpec aes256Key = new SecretKeySpec(password.getBytes(), "AES");
            // CFB with no padding works as a stream mode, so the ciphertext has exactly as many
            // bytes as the UTF-8 plaintext, e.g. 5 bytes in give 5 bytes out and then 8 Base64
            // characters.
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, aes256Key, new IvParameterSpec(iv.getBytes()));

            byte[] tmp = cipher.doFinal(data.getBytes("UTF-8"));
            resultstring = new String(Base64.encode(tmp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultstring;
    }


    /**
     * AES/CFB 解密 (由 key 派生密钥, 密钥再派生后取前16位作为向量, 输入为 base64)
     *
     * @param data
     * @param key
     * @return 解密结果，出错时为 null
     */
    public static String decryptAes(String data, String key) {
        String resultstring = null;
        try {

            String password = new KeyDeriver().derive(key);
            String iv = new KeyDeriver().derive(password).substring(0, 16);
            LogUtil.info("IV:" + iv);
            // The input must be Base64 text; a malformed string or any cipher error is caught and
            // logged, and the method returns null.
            byte[] datas = Base64.decode(data.getBytes());

            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"),
                    new IvParameterSpec(iv.getBytes()));
            byte[] jsonBytes = cipher.doFinal(datas);
            resultstring = new String(jsonBytes);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(e);
        }
        return resultstring;
    }


    /**
     * 字节数组转换成十六进制字符串
     *
     * @param bs
     * @return
     */
    public static String toHex(byte[] bs) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; bs != null && i < bs.length; i++) {
            // Masking with 0xFF turns the signed byte into a value from 0 to 255 before
            // formatting, e.g. byte -1 gives "ff" rather than "ffffffff".
            String hex = Integer.toHexString(bs[i] & 0XFF);
            // Single-digit values get a leading zero so every byte takes exactly two characters,
            // e.g. 0x0a becomes "0a"; a null or empty array yields an empty string.
            if (hex.length() == 1) {
                stringBuilder.append('0');
            }
            stringBuilder.append(hex);
        }
        return stringBuilder.toString();
    }

    /**
     * 对字符串str进行全URL编码
     *
     * @param str 待编码的字符串
     * @return 全URL编码的字符串
     */
    public static String urlEncode(String str) {
        String strResult = "";
        if (str == null) {
            return "";
        }
        try {
            // Encodes with UTF-8 in form-encoding style, so a space becomes "+" and reserved
            // characters become %XX escapes; a null input returns an empty string before this
            // point.
            strResult = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strResult;
    }


    /**
     * 按当前包名返回对应的 RSA 公钥，未知包名返回 null
     */
    public static String getRsaPublicKey() {
        // Stays null when the running package name matches none of the branches, so callers get
        // null for unrecognised builds.
        String rsa = null;

        // Needs the application singleton to exist, because the running process's package name
        // selects which Base64-encoded key string is returned.
        String pkgName = TVApplication.getInstance().getPackageName();

        if (pkgName.equals("com.pelsatro.goddess")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtbEfIe93GqIY9mPzpIcpNchqqlFN/UVi72Fn7nv2mh4bSm//7+BNVMXyaQ3wipyZTdVGew5nMG/rp8bdybb/lLv14wmSCM8sdq9JzbazM9sbeXkwTtAK++cvZSlQ7UY0CrveUetGtxDH2UJ2w5XGHHl0iZNiOJkv/IwW2Yo7DAZNvp36ZxWLrScfL9NRKG+3rfo6fOeRygxbIPlsrfQctVcDKJtPmUJfLiuLRc1O6Ex9nbO/VS+bKcniPonfkD3+gyeFxoiG12FtqKXx0EFfPjT8m6xpHEN9QCoUBKV6MW49ZYtE0uurK/ceI7krSTX4LyM4MoZi8pqxWrMdHnXzZQIDAQAB";
        } else if (pkgName.equals("com.pelsatro.huaju")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyVf8fmrch6gFgXhPDoMwQF4T1Gg4X8XepsliAerrx9s1ukb8wcYsvBKZ+bjJpxtY9X2TOw3q5T3+OPnw2bPGy1YLB/mbR8r/lpco/xBZH1xMlYLK9Z8w1ONorjsfEmwn0t9uiTZEW9ftCrffOZktrIC1jIcNRc6Lq1XAOAzco6niJ597R3HVjTI9XQ4R2baLE212ySP1cEDTeS4KnNfGQm293VuNJh4IBwzIb1IfZjNsTmg8/aMcSnNEgOIih2hCrIuyPbi/nTUoUxwwLx638uBfimv347tgnAKi/Ic0j7eLcp9sdL335UlgNsoqcwQChFeTMd13exOpwZ8A9XGCZwIDAQAB";
        } else if (pkgName.equals("com.pelsatro.xinui")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAswTnWi1EDYbJCfrkn/xC8PCprK/fE/ZVjLGAEcTak4eHTvBrecdorVS+LZbq8nAP6p3SzIyzxWInQZTMOk0E5Zc5rbqg7xkJWgYvgwqbDc6jTe1pNtJtzSY3cGDPIzM53Bybf/hfEz23DnkXwLBb28NreOjTnrDHfqk22vmOcIglPycG8CvOvLwM4RHT2cWffbd6Tv608TLOhwffD8sYw1zfBdH0R5vnucYLQImJiyCEi1K0UZM8IuB55BgrbDX2mqJybL/kHKam+1KZc5tF21QvFFWDXfAqb5rYdGeZ7JUf+fT6oQot4C2YyhASI8CwfOdFjOQy4Z392C0gZzqmqwIDAQAB";
        } else if (pkgName.equals("com.pelsatro.ruyi")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArlQrwJoymz5WTGh9pbcvyfYF+aLtMYxYVALPt2T/KeaKtnUQOcyNo/GpSydP2hs1/kVKY3K4g3AJrs1n6e+hECPaM63Ffd3qWBLr0pQuZ8sEQs/n1EAx++vtgn2zAeLeKOYBU6ly1DkBeSzTQnldw4IHT8w4eP1NQcPS41pzD/sf66DUhtjqCSoeu2PoZ5IT09MDSm64IkAVlpRbGgAdru3pJUSDYKMoUFI0GLIUyFJZfpWoZyGJOVyG6Y4Mxn9GPWySr+MZ2bM/sRQiXTqwfk5XpBJo6yCijhF9ENGXBVzKg2QZkNr1WvZOE3wNrXtXHLOWIWz7Z9sFkKKBqhPREQIDAQAB";
        } else if (pkgName.equals("com.pelsatro.yoosee")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv6bO7O1iIXWc70J3VpjG0t/PMQ3io10KhYi1R8oi3xLcOWNh5liRO3Q0jaoer6jX9QfKpvVQg4b1G8QmxJXQU+AFXnx0S4Qbfiqr4xprcoCmM/AueiS2nTWyRBI0hhYE7D8xKOn00RgGu/X+BLTzejt10iEGFG3FpMiJcUj15lrs2i/5CMURRDfnFdq3pbNf4G5SJEoNJ0XX1owjXU7Uyv+i9KYMvffvRlIBxuZ1O19BfZbfje7Ngy3cYEVhsKSKkReZ2seJbGSvUBJYCW41Y63PM9U6xQP5RwBInEwRwsnivMjiJYRY13+eM6LpjC9MP4ZjfMRfxc4vyPlYPk33vQIDAQAB";
        } else if (pkgName.equals("com.pelsatro.goddesstest")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtriZS2PnS9RS0FwGfBgnu99yHj3ABd27IEbiG2twMB/oxtz6O35XLMYKUurSmTYICANqrMgZRAuVQhzEBTsfnMJ5D/5BaSVbgAAyjklCd8Kv2XQzOHua3ljX3aIp4TgcWfeboWvnoFBzstRm2xAPg72qsNemiYNJmDiK0QNjEnjbK/X6MnruRtjSmyXiFK2QzAIYpyIX67c11VPXdXpPua+OJhedtleFFiNxBOnwYGufVL5u6aZNYU3LTSD/f7pMEFa309nD9mO0pKWAam+t1i8AnyZ5SN463LOjlGvsrJ/xqo9ad6n7j9/w14ZRL+Hc6KsC/e9kmUYFcdmAqF1d0wIDAQAB";
        } else if (pkgName.equals("com.pelsatro.huayu")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvmngC6JIvXH3Y69HmsMWeLeuVvFFIIem1nLuNbn4XF/vDOD4gGPB9zHW3gcoNzx7TluyE29lqkszX4wScLOEiGehVyxzZbOTuK3JgjKFom9CtLeWcSdyYKQ8lvvH1at9nfATYSqRciPkIGdxI7NJcuUtUgGIR5rnEpdS2TJGN1ompcsVy1xppp6r3t4PU5hxU+D5+qx7rotjjqiz/ZPZDFBOZ3FiGr5U70fPoGKBZXUHugVj3aI6s5DSB9X3h/UVwxIVvbrU88TefosyIzkGNBt8UuFFG/ms8/8WqrSN8Cc/65Q7XT2VGTiG3Klki+WC14Jpx83sIxi/sUvO/KBV0wIDAQAB";
        } else if (pkgName.equals("com.pelsatro.zhonghua")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1G/oz71cAPnjUkULpMOvD3vTgsLMwkmIIeaqgxVKKDOL7nNsw9Js6/R39A3HerSbmhYGsllq/1RxrHBOhsNjLRFItisdMZLo0o5Too8vzHrOaUrbwdjB4l/z+4dHcYRISR+qVm32eloPJqsfyRbRHxoXUCNKZmZo6xf0vMRpncTB8Bras+AhvwUr2XH6hZXUsCfvOqpIWUcND7Efuvw7clNbTXINBPewUpTMsY76e/UMwxQWS8frg1kTHw6PWhGDZ5ZlHTAM41MfMYzHaZUcqOLjfMjDwq94H9Ye4Oz3P6o2kza2qVTCQfYNP06XPRM+Vyj9F0Aa7MAz8fYZU+TNdwIDAQAB";
        } else if (pkgName.equals("com.pelsatro.HDlive")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA9UrO0sGDmWTtPPkcqFGJcPQY6as5nb0zFCkRHUhtp1MW45eMycWIt2wyG8LyFWAvU9PRkE5woCNPuvncrGdwWR6h91bKsJE49c/Q7fB3DBmHZdxuOawN/xnd7p6sUuUVtYuRZJA9K4evYRdkd2T7xcaRIh5JrVBJFDv492l9KWly2B257BsS2Jds9kIlBgD10h8T11X765ULCl+B0nYUFoTujpodVvhRrZD//JGDY+aZG+fC1mowjn5g3z4pliicTdxLYsDZITcf6wwExNvtsIGlkoWhk4iszQtFzdr4w71CD0yIxmHef/uQNfsiscSHzFVUn0rlhwtzWvfRIp+kKwIDAQAB";
        } else if (pkgName.equals("com.pelsatro.Ulife")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr8Y0GYfuq/vUwFkgmLnbDRtSZsN7toHC33XnFELe0DWs46pSKHTxzuWNZjjcUByI9QCoQTDeKKNiYzFXzJg49xbofHvYZJ7KRuD0ORLR/f2RY8Bgs5i/GpOOvWEOj1CFKb8Rjkj+PA/YouXTGySUH/2htD5HPsd64iGyLVbGpjVXt38UycYZIwfRXWlKESywORrVRl6k3LNPFcjyVfVMTiiuL0CS9eaggNMKNiDh5F0ngF3AUV/scn7BmUm/l6fsKPYb/KtCw++ajqa0/nFZLnFZdKwKYVvRKF68+cIGSM72eHnWg62qh5DXKlT+FjmZs8r/jThTtwEPz5UQ9oHtjwIDAQAB";
        } else if (pkgName.equals("com.pelsatro.HDVB")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoVt6vMUqVRcc8EBtZoIinIZJTrJkIko8c9GYFJ58mtajG0saN+sYopvZEvWzogH99Zubowlb/+UBOKR7KH/fPE3ncNHVeIN8CcpMxgAGE7sp0LWckPOSgbSLHZjSJNO9nT4s7XHkZ7bkVqd9+Ww7sMGspvEoOoxk721ExXKQJnS0CBznfRAIcvakZTEzlT7e+yPSrSC+/l4yd+woYHu8p1Bla1LL7jZ2pK1JMiFPic+7Iy6qeAPkA0XOD0xLBVtntQ5chRmYgCKE+JfYiC/hSn7gEZAX0GhnYRGkR84hqPk1xdWi4j0TrXvNF2BYjGoZ4CgxaMjXc02Nw7tHUDQFewIDAQAB";
        } else if (pkgName.equals("com.pelsatro.VanGa")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqahsSqYMtZIWiYH1/6uugJ991MDyqmJdhlku6KOfSJxKjbTh/9hs4KhlL3s2aMl7GrRAiuOlG2wpjGzA4mA7gJRBd8Ac35G5tfWCbuyA6AAArgOmQGFo7oCZJ5gZeYLQoV4YeS8/LqZYP1ff38jawX7dQkbhSLRk/oBi0Siu2UjHp+N6AmM0fIh0nmqHgu5O2K9bcmtmPcSCDbw9JDt5E++1e20u4u+hJEAHPSNauoXef478oeK4/L5annpy6QGhBX1m2LBXSzssbgm3ZHCRixDtW21hiXrjxkAuKqjMSh7psK5IGhVzJBAFVWMrKeVpzCf1aJlw+bqKl+PTVMEqLQIDAQAB";
        } else if (pkgName.equals("com.pelsatro.CHTHD")) {
            rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsTEaKrntxgG0JP94wnwOCZ1h93/Kv9ylxvwHPzzBkwvp4MAOzGrnB1hVlVnojCJnZY8phJi+ywt6S9/5FhSmdJou6y6O0/de6/zr3P5hqvatp3UaJe8ZsYDYzf3Uf1PlINdPMh0y/qQArIqDsSUsXB0psKsaQSWR2HheEizPwz2OfZYRACaN6TaGiFpvGHaQCV2PCdFQAyFVOgerXDbYunj/vM/xb+xUU6EvdJrt2nZR+VBhh/uZVV+4xMViONwY7CPVbxCafGFmFwvkvcVyBhUmoG3tJ9rmTxogBvGNCrV1N9HGWywW2mXipJF2zRbyhmSF5hc6Bo6NMn9TK+oYxQIDAQAB";
        }
        return rsa;
    }


    /**
     * 签名: sha256(排序后的大写URL编码 + nonce + 时间戳)
     */
    public static String signRequest(String url, String nonce, long timestamp) {
        // Example: "a b" is encoded to "a+b", uppercased to "A+B" and sorted to "+AB", so the
        // hashed input is "+AB" followed by nonce and the decimal timestamp.
        url = urlEncode(url).toUpperCase();
        url = sortChars(url);
        // The timestamp is appended as its decimal digits by string concatenation, and the result
        // is a 64-character lowercase hex SHA-256.
        return sha256Hex(url + nonce + timestamp);
    }


    /**
     * 安装包文件的 SHA-256 摘要
     */
    public static String getApkSha256() {
        String sign = null;
        InputStream in = null;
        try {
            in = new FileInputStream(TVApplication.getInstance().getPackageResourcePath());
            byte[] bArray = new byte[1024];
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

            int r = 0;
            // Streams the file in 1024-byte chunks until read reports -1 at end of file; the r > 0
            // check skips both that end marker and zero-length reads.
            while (r != -1) {
                r = in.read(bArray);
                if (r > 0)
                    messageDigest.update(bArray, 0, r);
            }

            byte[] shaMessageDigest = messageDigest.digest();
            sign = toHex(shaMessageDigest);

        } catch (Exception e) {
        } finally {
            // Runs whether or not hashing succeeded and closes the stream, ignoring close errors;
            // after any earlier failure sign stays null.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return sign;
    }

}
