/*
 * Returns the APK's SHA-256 from CryptoUtils as the app key, and the literal text "error" whenever
 * CryptoUtils yields null.
 */
package com.pelsatro.goddess;

import android.content.Context;

import com.pelsatro.goddess.live.security.CryptoUtils;

/**
 * Makes the key that identifies this installed app to the server: the SHA-256 of its package.
 */
public class GoddessService {

    public String getKey(Context context) {
        String key = CryptoUtils.getApkSha256();
        return key == null ? "error" : key;
    }
}
