/*
 * Builds and posts the key agreement form. It reads the shared key from preferences and encrypts
 * it with RSA under the saved or bundled public key. It adds a nonce, a timestamp in seconds and a
 * signature over the URL, then hands everything to VersionCheckRequest.send together with the
 * shared key, so the reply's data code is AES-decrypted with that key.
 */
package com.pelsatro.goddess.live.api;

import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.device.FavoriteStore;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Base64;

/**
 * Sends the shared key (comm_str, stored by LiveActivity.requestKeyAgree) RSA-encrypted with the
 * server's public key; the reply, encrypted with that key, carries the comm token.
 */
public class KeyAgreeRequest {
    private ResultCallback<Datas> listener;

    public KeyAgreeRequest(ResultCallback<Datas> listener) {
        this.listener = listener;
    }

    /**
     * The public key saved by a key update, else the one the app ships with.
     */
    public static String getPublicKey() {
        String saved = FavoriteStore.loadRsaKey();
        // An empty saved key counts as none, so a blank store falls back to the bundled key.
        return saved != null && !saved.isEmpty() ? saved : CryptoUtils.getRsaPublicKey();
    }

    public void requestKeyAgree(String token, String agreed, String key) throws Exception {
        // The timestamp is in seconds, and the same value is both signed and sent, so the two stay
        // equal.
        final long timestamp = System.currentTimeMillis() / 1000;
        final String nonce = CryptoUtils.randomString(8);
        String url = "https://api.tvservice.example/v100/core/KeyAgree";
        String sign = CryptoUtils.signRequest(url, nonce, timestamp);
        String commonKey = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        // The key text must be Base64 of an X.509 public key structure; anything else throws here,
        // before any request is queued.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(getPublicKey())));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 padding limits the plaintext to the key size minus 11 bytes, e.g. 245 bytes for a
        // 2048-bit key.
        String data = new String(Base64.encode(cipher.doFinal(commonKey.getBytes("UTF-8"))));
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("token", token);
        postParams.put("agreed", agreed);
        postParams.put("key", key);
        postParams.put("data", data);
        postParams.put("nonce", nonce);
        postParams.put("timestamp", "" + timestamp);
        postParams.put("sign", sign);
        VersionCheckRequest.send(url, postParams, commonKey, listener);
    }
}
