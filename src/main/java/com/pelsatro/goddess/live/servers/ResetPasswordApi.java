/*
 * Resets a user's password with a blocking POST. resetPassword gathers the reset fields, a device
 * signature and the stored comm token into a JSON map. It encrypts the map with the stored
 * comm_str key and sends it as data, with the token, nonce, seconds timestamp and signature. The
 * raw Parent envelope is returned without decryption, so the caller must check its code.
 */
package com.pelsatro.goddess.live.servers;

import android.os.Build;

import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordApi {
    public Parent resetPassword(String token, String code, String deviceMac, String username, String problem, String answer, String newPassword) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);

        String url = "https://api.tvservice.example/v100/User/ResetUserPwd";
        String sign = CryptoUtils.signRequest(url, nonce, timestamp);

        String commStr = PrefsUtil.getString("comm_str", TVApplication.getInstance());

        // deviceSerial + deviceMac 计算校验
        String deviceSign = CryptoUtils.sha256Hex(getDeviceSerial() + deviceMac);
        LogUtil.info(deviceSign);
        // The comm token comes from preferences rather than from a parameter, so it must have been
        // stored before this call.
        String commToken = PrefsUtil.getString("comm_token", TVApplication.getInstance());

        // Nine fields go into the encrypted payload, and the signature is also sent in plain form
        // outside it.
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("code", code);
        dataMap.put("devicemac", deviceMac);
        dataMap.put("devicesign", deviceSign);
        dataMap.put("username", username);
        dataMap.put("problem", problem);
        dataMap.put("answer", answer);
        dataMap.put("newpwd", newPassword);
        dataMap.put("comm_token", commToken);
        dataMap.put("sign", sign);

        String datasString = new Gson().toJson(dataMap);

        // The whole JSON payload is encrypted as one string with the stored comm_str key.
        String data = CryptoUtils.encryptAes(datasString,commStr);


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
        // A null response skips these logs and is returned as null.
        if (parent != null) {
            LogUtil.info(parent.getDataCode());
            LogUtil.info(parent.getCode());
        }
        // No code check is made here; any response, successful or not, reaches the caller as is.
        return parent;
    }

    /**
     * Build.SERIAL feeds the device signature in the same way as in BindDeviceApi.
     */
    public static String getDeviceSerial() {
        return Build.SERIAL;
    }
}
