/*
 * Sends the rsa_up_str value to the key-update endpoint and returns a KeyBean through a
 * ResultCallback. It uses the same signing, nonce, timestamp and comm_str AES scheme as the other
 * requests, but the encrypted payload also carries the comm_token preference next to the plain
 * token argument. On code 2000 the response's data code is treated as ciphertext, decrypted with
 * the same comm_str key and parsed into a KeyBean. Any other code gives a new KeyBean that holds
 * only that code, and Volley failures go to onMessage.
 */
package com.pelsatro.goddess.live.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelsatro.goddess.live.bean.KeyBean;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.security.CacheUtil;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.live.security.GsonProvider;
import com.pelsatro.goddess.live.security.RequestManager;
import com.pelsatro.goddess.live.servers.CookieJsonRequest;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RsaUpdateRequest {
    private ResultCallback<KeyBean> listener;

    public RsaUpdateRequest(ResultCallback<KeyBean> listener) {
        this.listener = listener;
    }

    public void requestRsaUpdate(String token, String str) {

        final long timestamp = System.currentTimeMillis() / 1000;
        final String nonce = CryptoUtils.randomString(8);
        String url = "https://api.tvservice.example/v100/core/RsaUpdate";
        String sign = CryptoUtils.signRequest(url, nonce, timestamp);
        // Two tokens travel here: the comm_token preference inside the encrypted JSON, and the
        // token argument as a plain post field.
        String comm_token = PrefsUtil.getString("comm_token", TVApplication.getInstance());
        JsonObject json = new JsonObject();
        json.addProperty("rsa_up_str", str);
        json.addProperty("sign",sign);
        json.addProperty("comm_token",comm_token);
        String payload = new Gson().toJson(json);
        // Read once and captured by the response listener, so the reply is decrypted with the key
        // that encrypted the request even if the preference changes in between.
        String commonKey = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        String data = CryptoUtils.encryptAes(payload, commonKey);
        LogUtil.info("data=" + data);
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("token", token);
        postParams.put("data", data);
        postParams.put("nonce", nonce);
        postParams.put("timestamp", ""+timestamp);
        postParams.put("sign", sign);

        CacheUtil.prepare();
        CookieJsonRequest request = new CookieJsonRequest(url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Parent parent = new GsonProvider().getGson().fromJson(String.valueOf(response), Parent.class);

                        try {
                            /** 成功 */
                            listener.onSuccess(parseKeyBean(parent, commonKey));
                        } catch (Exception e) {
                            listener.onError(e);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onMessage(error.getMessage());
                    }
                },postParams);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.0f));
        RequestManager.getInstance().getRequestQueue().add(request);
    }
    /**
     * The data code means different things by response code: on 2000 it is ciphertext that is
     * decrypted, otherwise it is a plain code copied into setCode.
     */
    private KeyBean parseKeyBean(Parent parent, String commonKey){
        if (parent == null){
            return null;
        }else if (parent.getCode() == 2000) {
            // On success the response data is encrypted with the shared key
            String decrypted= CryptoUtils.decryptAes(parent.getDataCode(),commonKey);
            LogUtil.info("str="+decrypted);
            // If the decrypted text is empty, Gson returns null and the getPublicKey log line
            // below throws, which the caller passes to onError.
            KeyBean key = new Gson().fromJson(decrypted, KeyBean.class);
            LogUtil.info("key="+key.getPublicKey());

            return key;
        }else{
            KeyBean key = new KeyBean();
            key.setCode(parent.getDataCode());
            LogUtil.info("keyBean="+key.toString());
            return key;
        }
    }
}
