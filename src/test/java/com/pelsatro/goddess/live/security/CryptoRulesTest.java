/*
 * Pins CryptoUtils.encryptAes to one fixed vector and checks a round trip of text with multibyte
 * characters, so any change to how the key or IV is derived fails here.
 */
package com.pelsatro.goddess.live.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelsatro.goddess.TvTestRunner;

/** The AES rule every request and reply rests on. */
@RunWith(TvTestRunner.class)
public class CryptoRulesTest {

    @Test
    public void aesUsesTheMd5KeyRule() throws Exception {
        // AES-256/CFB with key "900150983cd24fb0d6963f7d28e17f72" and IV "ec0405c5aef93e77"
        // (the first 16 characters of the key's own MD5), worked out with openssl.
        assertEquals("XabqYwQ=", CryptoUtils.encryptAes("hello", "abc"));
        assertEquals("{\"频道\":42}", CryptoUtils.decryptAes(CryptoUtils.encryptAes("{\"频道\":42}", "k"), "k"));
    }
}
