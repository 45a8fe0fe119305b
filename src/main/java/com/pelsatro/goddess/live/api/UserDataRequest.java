/*
 * Fetches the user's data bean with a signed, AES-encrypted request and delivers a UserBean
 * through a ResultCallback. The encrypted payload holds only the feature preference and the sign,
 * and it is posted with token, nonce, timestamp and sign as form fields. On a reply, Gson maps the
 * JSON onto Parent, and parseUserBean either decrypts the data code with the same comm_str key and
 * parses a UserBean, or wraps the server's data code in an empty bean. Volley failures go to
 * onMessage, and exceptions in parsing or delivery go to onError.
 */
package com.pelsatro.goddess.live.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.bean.UserBean;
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

public class UserDataRequest {
    private ResultCallback<UserBean> listener;

    public UserDataRequest(ResultCallback<UserBean> listener) {
        this.listener = listener;
    }
    public void requestUserData(String token) {

        final long timestamp = System.currentTimeMillis() / 1000;
        final String nonce = CryptoUtils.randomString(8);
        String url = "https://api.tvservice.example/v100/User/GetUserDatas";
        String sign = CryptoUtils.signRequest(url, nonce, timestamp);

        String commonKey = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        String feature = PrefsUtil.getString("feature", TVApplication.getInstance());
        LogUtil.info("feature=" + feature);

        JsonObject json = new JsonObject();
        // Unlike the recharge payload there are no licence fields; the server sees the user only
        // through the token post field.
        json.addProperty("feature", feature);
        json.addProperty("sign",sign);
        String payload = new Gson().toJson(json);
        LogUtil.info("gson=" + payload);
        // The comm_str value read above serves both to encrypt this payload and, through the
        // listener, to decrypt the reply.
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
                            listener.onSuccess(parseUserBean(parent,commonKey));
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
        // The same 5000 ms, 5 retries and 1.0 multiplier as the other requests, which allows up to
        // six attempts with the timeout doubling each time.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.0f));
        RequestManager.getInstance().getRequestQueue().add(request);
    }
    /**
     * Returns null only for a null parent; otherwise the bean's code tells the caller which branch
     * produced it.
     */
    private UserBean parseUserBean(Parent parent, String commonKey){

        if (parent == null) {

            LogUtil.info("parent=null");
            return null;
        }else{
            UserBean user;
            LogUtil.info("parentCode="+parent.getCode());
            if (parent.getCode() == 2000) {
                // On success the response data is encrypted with the shared key
                String decrypted= CryptoUtils.decryptAes(parent.getDataCode(),commonKey);
                LogUtil.info("str="+decrypted);
                // Empty decrypted text makes Gson return null, so the setCode call below throws
                // and the failure reaches onError.
                user = new Gson().fromJson(decrypted, UserBean.class);
                // On success the code is set to the string "2000" (2000 joined to an empty
                // string), while the else branch stores the server's data code, so callers can
                // tell the two cases apart by getCode().
                user.setCode(""+parent.getCode());
                LogUtil.info("datas"+user);

                return user;
            }else{
                // An empty bean whose user data list is not filled in here; the only value set on
                // it is the code.
                user = new UserBean();
                user.setCode(parent.getDataCode());
                LogUtil.info("userBean="+user.toString());
                return user;
            }

        }

    }
}
