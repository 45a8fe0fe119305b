/*
 * Registers a device-bound account through a signed, encrypted request. register() builds a JSON
 * payload of code, devicemac, a SHA-256 device signature, asname, problem, answer, the stored
 * comm_token and the sign. It encrypts that payload with the stored comm_str key and posts the
 * usual token, data, nonce, timestamp and sign envelope. On 2000, parseRegister() decrypts the
 * data code into a User wrapped in a Datas. Any other code yields a Datas carrying the raw data
 * code and the server's message.
 */
package com.pelsatro.goddess.live.servers;

import android.os.Build;

import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.bean.User;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RegisterApi {

    /**
     * Returns null only when no reply was parsed; otherwise it always returns a Datas, with the
     * user set for 2000 and the data code and message set for every other code.
     */
    public Datas register(String token, String code, String devicemac, String asname, String problem, String answer) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);
        String sign = CryptoUtils.signRequest("https://api.livetv.example/v100/User/Reg", nonce, timestamp);
        String commStr = PrefsUtil.getString("comm_str", TVApplication.getInstance());

        LogUtil.info("comm_str");

        // Uses the same formula as LoginApi, serial then MAC with no separator, so the value sent
        // here equals the one login computes on the same device with the same MAC.
        String devicesign = CryptoUtils.sha256Hex(getDeviceSerial() + devicemac);
        LogUtil.info(devicesign);
        String comm_token = PrefsUtil.getString("comm_token", TVApplication.getInstance());
        Map<String, String> map = new HashMap<String, String>();
        map.put("code", code);
        map.put("devicemac", devicemac);
        map.put("devicesign", devicesign);
        map.put("asname", asname);
        map.put("problem", problem);
        map.put("answer", answer);
        map.put("comm_token", comm_token);
        map.put("sign", sign);
        Gson gson = new Gson();
        String str = gson.toJson(map);
        LogUtil.info("gson:" + map.keySet());
        String data = CryptoUtils.encryptAes(str, commStr);
        Map<String, Object> params = new HashMap<String, Object>();
        LogUtil.info("token");
        params.put("token", token);
        params.put("data", data);
        params.put("nonce", nonce);
        params.put("timestamp", timestamp + "");
        params.put("sign", sign);
        // The anonymous subclass supplies Parent as the type JsonRequest deserialises into.
        Parent parent = new JsonRequest<Parent>() {
        }.post("https://api.livetv.example/v100/User/Reg", null)
                .execute(params).getData();

        if (parent != null) {
            LogUtil.info(parent.getDataCode());

            LogUtil.info(parent.getCode());
        }
        return parseRegister(parent, commStr);
    }


    private Datas parseRegister(Parent parent, String commStr) {
        if (parent == null) {
            return null;
        } else {
            LogUtil.info(parent.getCode());

            if (parent.getCode() == 2000) {


                // Decrypts with the comm_str read before the request. If the result is not valid
                // JSON, Gson throws an unchecked exception that leaves register() rather than an
                // IOException.
                String str = CryptoUtils.decryptAes(parent.getDataCode(), commStr);
                LogUtil.info(str);
                Gson gson = new Gson();
                User user = gson.fromJson(str, User.class);

                Datas datas = new Datas();
                datas.setUser(user);

                return datas;

            } else {
                // For every code other than 2000, the data code is kept as received, not
                // decrypted.
                Datas datas = new Datas();

                datas.setDataCode(parent.getDataCode());

                datas.setMsg(parent.getMsg());

                LogUtil.info(datas.getDataCode());
                return datas;

            }

        }
    }

    public static String getDeviceSerial() {
        return Build.SERIAL;
    }
}
