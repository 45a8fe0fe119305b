/*
 * Holds the common posting path of the handshake. requestVersion builds the version-check form and
 * calls the static send, which KeyAgreeRequest also uses. send queues a Volley CookieJsonRequest
 * and parses the envelope into Parent. On code 2000 it turns the data code into Datas, decrypting
 * it first when a shared key is given; any other code yields a Datas that holds only the data
 * code. Results go to onSuccess, parse or decrypt failures go to onError, and transport failures
 * go to onMessage with Volley's message.
 */
package com.pelsatro.goddess.live.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.security.CacheUtil;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.live.security.GsonProvider;
import com.pelsatro.goddess.live.security.RequestManager;
import com.pelsatro.goddess.live.servers.CookieJsonRequest;
import com.pelsatro.goddess.live.servers.VersionInfo;
import com.pelsatro.goddess.publics.TVApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the app's key, version and public key fingerprint; the reply (plain JSON, no shared key
 * exists yet) carries the handshake token, the update offer and whether the public key is old.
 */
public class VersionCheckRequest {
    private ResultCallback<Datas> listener;

    public VersionCheckRequest(ResultCallback<Datas> listener) {
        this.listener = listener;
    }

    public void requestVersion(String key) {
        // Seconds since the epoch; the signature and the timestamp field both get this same value.
        final long timestamp = System.currentTimeMillis() / 1000;
        final String nonce = CryptoUtils.randomString(8);
        String url = "https://api.tvservice.example/v100/core/VersionCheck";
        String sign = CryptoUtils.signRequest(url, nonce, timestamp);
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("key", key);
        postParams.put("version", VersionInfo.getVersionInfo().getCode());
        postParams.put("package", TVApplication.getInstance().getPackageName());
        // Hashes the same key text that KeyAgreeRequest encrypts with, so the two requests always
        // refer to the same key.
        postParams.put("rsa", CryptoUtils.sha256Hex(KeyAgreeRequest.getPublicKey()));
        postParams.put("nonce", nonce);
        postParams.put("timestamp", "" + timestamp);
        postParams.put("sign", sign);
        // A null shared key makes send read the data code as plain JSON.
        send(url, postParams, null, listener);
    }

    /**
     * Posts the form and hands on the reply's Datas: on 2000 the data code is its JSON, encrypted
     * with commonKey when there is one; otherwise only the data code is kept.
     */
    static void send(String url, Map<String, String> postParams, final String commonKey, final ResultCallback<Datas> listener) {
        // Creates the queue on first use, because RequestManager holds none until init has run.
        CacheUtil.prepare();
        CookieJsonRequest request = new CookieJsonRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The Volley JSONObject is turned back into text and read again with
                            // the GsonProvider Gson.
                            Parent parent = new GsonProvider().getGson().fromJson(String.valueOf(response), Parent.class);
                            Datas datas;
                            // Only 2000 brings a payload; any other code leaves every field except
                            // dataCode null.
                            if (parent.getCode() == 2000) {
                                String json = commonKey == null ? parent.getDataCode() : CryptoUtils.decryptAes(parent.getDataCode(), commonKey);
                                datas = new Gson().fromJson(json, Datas.class);
                            } else {
                                datas = new Datas();
                                datas.setDataCode(parent.getDataCode());
                            }
                            listener.onSuccess(datas);
                        } catch (Exception e) {
                            // A failed decryption or malformed JSON ends up here instead of
                            // escaping into Volley.
                            listener.onError(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors, timeouts included, arrive as a message string rather
                        // than as an exception.
                        listener.onMessage(error.getMessage());
                    }
                }, postParams);
        // With multiplier 1.0 the timeout doubles on each retry, so up to three attempts wait
        // 5000, 10000 and then 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));
        RequestManager.getInstance().getRequestQueue().add(request);
    }
}
