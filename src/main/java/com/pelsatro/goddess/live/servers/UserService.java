/*
 * Fetches the current user's data from the server and turns the reply into a UserBean.
 * fetchUserBean signs the request and encrypts a small JSON payload with an AES key read from
 * preferences. It posts that payload with the token and signature fields, then hands the reply to
 * parseUserBean, which decrypts the success payload with the same key. The key and the "feature"
 * preference must be stored before fetchUserBean is called.
 */
package com.pelsatro.goddess.live.servers;

import com.pelsatro.goddess.live.bean.GroudBean;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.bean.UserBean;
import com.pelsatro.goddess.live.bean.UserDataBean;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserService {


    /**
     * Returns null when no reply object is parsed or the reply code is not one parseUserBean
     * handles.
     */
    public UserBean fetchUserBean(String tok) throws IOException {


        // The timestamp is in whole seconds. This one timestamp, nonce and signature are sent
        // together in the form, and the signature is also embedded in the encrypted payload, so
        // all of them must come from this single computation.
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);
        String sign = CryptoUtils.signRequest("https://api.service.example/v100/User/GetUserDatas", nonce, timestamp);

        // The "comm_str" preference is the AES key for both the outgoing payload and the decrypted
        // reply, which is why it is passed on to parseUserBean.
        String key = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        String feature = PrefsUtil.getString("feature", TVApplication.getInstance());
        LogUtil.info("feature=" + feature);

        Map<String, String> requestsMap = new HashMap<>();
        requestsMap.put("feature", feature);
        requestsMap.put("sign", sign);

        Gson gson = new Gson();
        String gsonString = gson.toJson(requestsMap);
        LogUtil.info("gson=" + gsonString);
        String enc = CryptoUtils.encryptAes(gsonString, key);
        LogUtil.info("data=" + enc);
        LogUtil.info("date=" + timestamp);
        LogUtil.info("decrypt=" + CryptoUtils.decryptAes(enc, key));

        // Form fields posted alongside the encrypted "data"; "sign" appears both here and inside
        // the payload.
        Map<String, String> formValues = new HashMap<>();
        formValues.put("token", tok);
        formValues.put("data", enc);
        formValues.put("nonce", nonce);
        formValues.put("timestamp", timestamp + "");
        formValues.put("sign", sign);


        // getData() can yield null; parseUserBean logs and returns null in that case.
        Parent parent = new JsonRequest<Parent>() {
        }.post("https://api.service.example/v100/User/GetUserDatas", null).execute(formValues).getData();
        if (parent != null) {
            LogUtil.info(parent.getDataCode());
            LogUtil.info("code=" + parent.getCode());
        }
        return parseUserBean(parent, key);
    }


    /**
     * Chooses by the reply code. Codes 4030 and 4040 each produce a UserBean holding only the
     * reply's data code. Code 2000 decrypts the data code with the key and parses it as UserBean
     * JSON. Any other code, or a null reply, gives null.
     */
    private UserBean parseUserBean(Parent parent, String key) {
        UserBean bean = null;

        if (parent == null) {
            LogUtil.info("parent=null");
        } else {
            LogUtil.info("parentCode=" + parent.getCode());

            if (parent.getCode() == 4030) {
                bean = new UserBean();
                bean.setCode(parent.getDataCode());
            } else if (parent.getCode() == 4040) {
                bean = new UserBean();
                bean.setCode(parent.getDataCode());
            } else if (parent.getCode() == 2000) {
                // On code 2000 the data code field carries ciphertext rather than a code.
                String str = CryptoUtils.decryptAes(parent.getDataCode(), key);
                LogUtil.info("str=" + str);
                Gson gsonData = new Gson();
                // A null parse result skips the logging below and is returned as is.
                bean = gsonData.fromJson(str, UserBean.class);
                LogUtil.info("datas" + bean);
                if (bean != null) {
                    LogUtil.info("datas" + bean.toString());

                    List<UserDataBean> userDataBeanList = bean.getUserData();

                    // The loops only log; they expect getUserData and each getGroud to return
                    // non-null lists.
                    for (UserDataBean data : userDataBeanList) {
                        LogUtil.info("pk_id=" + data.getComboId());
                        LogUtil.info("pk_name=" + data.getComboName());
                        LogUtil.info("use_time=" + data.getUserTime());

                        List<GroudBean> groudBeanList = data.getGroud();
                        for (GroudBean groudBean : groudBeanList) {
                            LogUtil.info("resourceId:" + groudBean.getResourceId());
                        }

                    }
                }
            }
        }
        return bean;
    }
}
