/*
 * Builds a signed, encrypted recharge request, queues it through Volley and reports the result
 * through a ResultCallback of Datas. requestRecharge takes a timestamp in seconds and an
 * 8-character nonce, signs the URL with them, packs lic_key, lic_pwd, feature and the sign into
 * JSON, and AES-encrypts that JSON with the comm_str preference. The ciphertext is posted along
 * with token, nonce, timestamp and sign as form fields. Gson maps the response onto Parent,
 * parseDatas reduces it to a Datas that carries only the data code, and Volley errors go to
 * onMessage while parsing exceptions go to onError.
 */
package com.pelsatro.goddess.live.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelsatro.goddess.live.bean.Datas;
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

public class RechargeRequest {
    /**
     * Set only by the constructor and called from the Volley listeners below.
     */
    private ResultCallback<Datas> listener;

    public RechargeRequest(ResultCallback<Datas> listener) {
        this.listener = listener;
    }
    public void requestRecharge(String token, String lic_key, String lic_pwd) {

        // Whole seconds, for example 12345678 ms becomes 12345; the same timestamp and nonce go
        // into the signature and into the post fields, so they must stay the values given to
        // signRequest.
        final long timestamp = System.currentTimeMillis() / 1000;
        final String nonce = CryptoUtils.randomString(8);
        String url = "https://api.tvservice.example/v100/User/Recharge";
        String sign = CryptoUtils.signRequest(url, nonce, timestamp);
        String commonKey = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        String feature = PrefsUtil.getString("feature", TVApplication.getInstance());
        LogUtil.info("feature=" + feature);
        JsonObject json = new JsonObject();
        json.addProperty("lic_key", lic_key);
        json.addProperty("lic_pwd", lic_pwd);
        json.addProperty("feature", feature);

        // The sign travels twice, inside the encrypted payload and again as a plain post field.
        json.addProperty("sign",sign);
        String payload = new Gson().toJson(json);
        // The JSON payload is encrypted with the shared key stored as comm_str
        String data = CryptoUtils.encryptAes(payload, commonKey);
        LogUtil.info("data=" + data);
        LogUtil.info("date=" + timestamp);
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("token", token);
        postParams.put("data", data);
        postParams.put("nonce", nonce);
        postParams.put("timestamp", "" + timestamp);
        postParams.put("sign", sign);
        CacheUtil.prepare();
        CookieJsonRequest request = new CookieJsonRequest(url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The JSONObject is turned back into text so that Gson can bind it to
                        // Parent.
                        Parent parent = new GsonProvider().getGson().fromJson(String.valueOf(response), Parent.class);

                        try {
                            /** 成功 */
                            listener.onSuccess(parseDatas(parent));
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
        // The first attempt gets 5000 ms with up to 5 retries, and a multiplier of 1.0 doubles the
        // timeout on each retry in Volley, giving 5, 10, 20, 40, 80 and 160 seconds over six
        // attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.0f));
        RequestManager.getInstance().getRequestQueue().add(request);
    }
    /**
     * Both non-null branches build the same Datas holding only the data code, and code 2000
     * changes only the logging; a null parent yields null.
     */
    private Datas parseDatas(Parent parent){
        if (parent == null){
            return  null;
        } else if(parent.getCode() == 2000){
            Datas datas = new Datas();
            datas.setDataCode(parent.getDataCode());
            LogUtil.info("dataCode="+parent.getDataCode());
            LogUtil.info("datas"+datas);
            return datas;
        }else {
            Datas datas = new Datas();
            datas.setDataCode(parent.getDataCode());
            LogUtil.info("datas"+datas.toString());
            return datas;
        }

    }

}
