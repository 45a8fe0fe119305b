/*
 * Logs a user in with a signed, AES-encrypted request and, on success, stores the session values
 * the other API classes read. login() hashes the password and a device signature with SHA-256 and
 * bundles them with the stored "comm_token" and the sign. It encrypts that JSON with the stored
 * "comm_str" key and posts it with nonce, timestamp and token. On code 2000, handleLoginResult
 * decrypts the reply's data code with the same key and overwrites "comm_str", "comm_token" and
 * "feature" in preferences, so later requests encrypt with the new key.
 */
package com.pelsatro.goddess.live.servers;

import android.os.Build;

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

public class LoginApi {
    /**
     * Returns the server's reply object whatever its code, and null only when no reply was parsed;
     * callers inspect getCode() themselves.
     */
    public Parent login(String token, String username, String password, String devicemac) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);
        String sign = CryptoUtils.signRequest("https://api.livetv.example/v100/User/Login", nonce, timestamp);
        String commStr = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        // The device signature is SHA-256 over the serial followed directly by the MAC, with no
        // separator: serial "S1" and MAC "aa:bb" hash the string "S1aa:bb".
        String devicesign = CryptoUtils.sha256Hex(getDeviceSerial() + devicemac);
        LogUtil.info(devicesign);
        String comm_token = PrefsUtil.getString("comm_token", TVApplication.getInstance());
        // Only this hash of the password is placed in the payload, and the payload is encrypted
        // before sending.
        String userpwd = CryptoUtils.sha256Hex(password);
        LogUtil.info("username:" + username);

        Map<String, String> map = new HashMap<String, String>();
        map.put("comm_token", comm_token);
        map.put("username", username);
        map.put("userpwd", userpwd);
        map.put("devicemac", devicemac);
        map.put("devicesign", devicesign);
        LogUtil.info("devicesign=" + devicesign);
        map.put("sign", sign);

        Gson gson = new Gson();
        String str = gson.toJson(map);
        LogUtil.info("gson:" + map.keySet());
        // Encrypts with the key stored before this call. The reply is decrypted with this same
        // commStr value even though handling may then replace the stored key.
        String data = CryptoUtils.encryptAes(str, commStr);
        Map<String, Object> params = new HashMap<String, Object>();

        LogUtil.info("token");
        params.put("token", token);
        params.put("data", data);
        params.put("nonce", nonce);
        params.put("timestamp", timestamp + "");
        params.put("sign", sign);
        // The anonymous subclass gives JsonRequest its Parent target type, and a null tag is
        // passed.
        Parent parent = new JsonRequest<Parent>() {
        }.post("https://api.livetv.example/v100/User/Login", null)
                .execute(params).getData();

        if (parent != null) {
            LogUtil.info("DataiD:" + parent.getDataCode());
            LogUtil.info("code:" + parent.getCode());
        }
        return handleLoginResult(parent, commStr);
    }

    private Parent handleLoginResult(Parent parent, String commStr) {

        if (parent != null) {
            // 4060 and every code other than 2000 return the reply untouched. Only 2000 triggers
            // decryption and the preference writes.
            if (parent.getCode() == 4060) {
                return parent;
            } else if (parent.getCode() == 2000) {
                String decrypt = CryptoUtils.decryptAes(parent.getDataCode(), commStr);
                LogUtil.info("decrypt");
                Gson gson = new Gson();
                Datas datas = gson.fromJson(decrypt, Datas.class);
                if (datas != null) {
                    LogUtil.info("datas");
                    // The new comm_str replaces the key that was just used to decrypt. Every
                    // request built after this point encrypts with it.
                    PrefsUtil.putString("comm_str", datas.getCommString(), TVApplication.getInstance());
                    LogUtil.info("comm_str");
                    PrefsUtil.putString("comm_token", datas.getToken(), TVApplication.getInstance());
                    LogUtil.info("comm_token");
                    PrefsUtil.putString("feature", datas.getFeature(), TVApplication.getInstance());
                    LogUtil.info("feature");
                    datas.setDataCode(parent.getCode() + "");
                }
                return parent;
            }
        }

        return parent;

    }

    /**
     * Reads the platform-reported Build.SERIAL. RegisterApi.getDeviceSerial reads the same value,
     * so both classes compute the same device signature for a given MAC.
     */
    public static String getDeviceSerial() {
        return Build.SERIAL;
    }
}
