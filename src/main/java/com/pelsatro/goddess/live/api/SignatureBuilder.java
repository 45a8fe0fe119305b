/*
 * Joins the five values with '$' in a fixed order and hashes the result; e.g. url u, film f and
 * ids 3, 7, 9 give "u$f$3$7$9".
 */
package com.pelsatro.goddess.live.api;

import com.pelsatro.goddess.live.security.CryptoUtils;

/**
 * The channel key sent to ForceTV with the switch command: a SHA-256 over the device config and
 * the channel's ids.
 */
public class SignatureBuilder {

    public String buildSignature(String cvmsUrl, String filmid, int cid, int resgroudId, int id) {
        return CryptoUtils.sha256Hex(cvmsUrl + "$" + filmid + "$" + cid + "$" + resgroudId + "$" + id);
    }
}
