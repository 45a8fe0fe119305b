/*
 * The same input always gives the same 16-byte digest, which CryptoUtils.toHex writes as 32 hex
 * characters.
 */
package com.pelsatro.goddess.live.security;

import java.security.MessageDigest;

/**
 * Derives the AES key text: the 32-character lowercase MD5 hex of the input.
 */
public class KeyDeriver {

    public String derive(String s) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        return CryptoUtils.toHex(digest.digest(s.getBytes("UTF-8")));
    }
}
