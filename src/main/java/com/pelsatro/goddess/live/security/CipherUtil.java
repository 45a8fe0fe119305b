/*
 * Converts CryptoUtils' Base64 AES output to hex and back, so the saved text holds only hex
 * digits.
 */
package com.pelsatro.goddess.live.security;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Encrypts the locally saved files with CryptoUtils' AES, written as hex: FavoriteStore takes a
 * text of over 30 characters as encrypted, which a 17-character MAC then is. Both methods return
 * null on failure.
 */
public class CipherUtil {

    public String encrypt(String text, String key) {
        String base64 = CryptoUtils.encryptAes(text, key);
        return base64 == null ? null : Hex.toHexString(Base64.decode(base64));
    }

    public String decrypt(String text, String key) {
        try {
            // Bad hex, a wrong key or a failed decryption all end as null here.
            return CryptoUtils.decryptAes(Base64.toBase64String(Hex.decode(text)), key);
        } catch (Exception e) {
            return null;
        }
    }
}
