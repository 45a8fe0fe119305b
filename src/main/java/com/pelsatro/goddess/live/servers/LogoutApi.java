/*
 * Logs the user out with a blocking POST. logout reads the stored feature, wraps it with the
 * request signature in a JSON map and encrypts that with the stored comm_str key. It sends the
 * result as data, together with the token, nonce, seconds timestamp and signature. parseLogout
 * wraps the response's still-encrypted data code in a Datas for code 4030 or 2000 and returns null
 * otherwise.
 */
package com.pelsatro.goddess.live.servers;

import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LogoutApi {
    public Datas logout(String token) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);

        String url = "https://api.tvservice.example/v100/User/Out";
        String sign = CryptoUtils.signRequest(url, nonce, timestamp);

        String commStr = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        String feature = PrefsUtil.getString("feature", TVApplication.getInstance());
        LogUtil.info("feature=" +feature);

        // The inner payload holds the feature and the signature; for feature "f" and sign "s" the
        // JSON is {"feature":"f","sign":"s"}, with key order left to HashMap.
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("feature", feature);
        dataMap.put("sign", sign);
        String datasString = new Gson().toJson(dataMap);
        LogUtil.info("gson="+datasString);
        String data = CryptoUtils.encryptAes(datasString,commStr);
        LogUtil.info("data=" +data);
        LogUtil.info("date=" +timestamp);

        // Decrypted straight back only so the round trip can be logged.
        String decrypt = CryptoUtils.decryptAes(data,commStr);
        LogUtil.info("decrypt=" +decrypt);

        // The token travels in plain form beside the encrypted data, nonce, timestamp and
        // signature.
        Map<String, String> tokenMap = new HashMap<>();
        tokenMap.put("token", token);
        tokenMap.put("data", data);
        tokenMap.put("nonce", nonce);
        tokenMap.put("timestamp", "" + timestamp);
        tokenMap.put("sign", sign);

        JsonRequest<Parent> request = new JsonRequest<Parent>() {};
        Parent parent = request.post(url, null)
                .execute(tokenMap)
                .getData();
        // A null response skips these logs; parseLogout returns null for it.
        if (parent != null) {
            LogUtil.info(parent.getDataCode());
            LogUtil.info("code=" + parent.getCode());
        }
        return parseLogout(parent,commStr);
    }

    private Datas parseLogout(Parent parent, String commStr) {
        Datas datas =null;
        if (parent != null) {
            int code= parent.getCode();
            // Codes 4030 and 2000 both produce a Datas holding the raw data code, so the two are
            // not distinguished to the caller.
            if(code == 4030){
                datas =new Datas();
                datas.setDataCode(parent.getDataCode());
            }else if (code == 2000) {
                datas = new Datas();
                datas.setDataCode(parent.getDataCode());
                LogUtil.info("datas" + datas);
            }
        }
        return datas;
    }
}
