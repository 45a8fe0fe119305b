/*
 * Redeems a licence key and password for the token's account through a signed, encrypted request.
 * recharge() places lic_key, lic_pwd, the stored "feature" and the sign in a JSON payload. It
 * AES-encrypts that payload with the stored "comm_str" key and posts it with token, nonce, seconds
 * timestamp and sign. parseRecharge() reduces the reply to a Datas that carries only the reply's
 * data code.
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

public class RechargeApi {
    /**
     * Returns null when no reply was parsed or the code is neither 4030 nor 2000. An IOException
     * from the request propagates to the caller.
     */
    public Datas recharge(String token, String lic_key, String lic_pwd) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);
        String sign = CryptoUtils.signRequest("https://api.livetv.example/v100/User/Recharge", nonce, timestamp);
        String comm_str = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        String feature = PrefsUtil.getString("feature", TVApplication.getInstance());
        LogUtil.info("comm_str=" + comm_str);
        LogUtil.info("feature=" + feature);

        Map<String, String> map = new HashMap<String, String>();
        map.put("lic_key", lic_key);
        map.put("lic_pwd", lic_pwd);
        map.put("feature", feature);
        map.put("sign", sign);

        Gson gson = new Gson();
        // The map holds only strings, so the payload is a flat object such as
        // {"lic_key":"K","lic_pwd":"P","feature":"F","sign":"S"}, with key order set by the
        // HashMap.
        String str = gson.toJson(map);
        LogUtil.info("gson=" + str);
        String data = CryptoUtils.encryptAes(str, comm_str);
        LogUtil.info("data=" + data);
        LogUtil.info("date=" + timestamp);//时间戳
        // Decrypts the just-made ciphertext with the same key, reproducing the plaintext above,
        // for logging.
        String decrypt = CryptoUtils.decryptAes(data, comm_str);
        LogUtil.info("decrypt=" + decrypt);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("data", data);
        params.put("nonce", nonce);
        params.put("timestamp", timestamp + "");
        params.put("sign", sign);

        LogUtil.info("token=" + token);
        // The anonymous subclass supplies Parent as the type JsonRequest deserialises into.
        Parent parent = new JsonRequest<Parent>() {
        }.post("https://api.livetv.example/v100/User/Recharge", null)
                .execute(params).getData();

        if (parent != null) {
            LogUtil.info(parent.getDataCode());
            LogUtil.info("code=" + parent.getCode());
        }
        return parseRecharge(parent, comm_str);
    }

    private Datas parseRecharge(Parent parent, String commStr) {
        if (parent != null) {
            // Both handled codes give a Datas holding the reply's data code exactly as received,
            // with no decryption, so 2000 and 4030 look the same in the returned object.
            if (parent.getCode() == 4030) {
                Datas datas=new Datas();
                datas.setDataCode(parent.getDataCode());
                return datas;
            } else if (parent.getCode() == 2000) {
                Datas datas=new Datas();
                String dataCode = parent.getDataCode();
                datas.setDataCode(dataCode);
                LogUtil.info("dataCode="+dataCode);
                LogUtil.info("datas"+datas);
                return datas;
            }
        }
        return null;
    }
}
