/*
 * Binds a device to a user with a blocking POST. bindDevice builds an inner JSON map holding the
 * comm token, bind string, MAC, a device signature and the request signature. It encrypts that map
 * with the stored comm_str key and sends it as data, alongside the token, nonce, seconds timestamp
 * and the same signature. parseBindResult wraps the response's still-encrypted data code in a
 * Datas for code 4030 or 2000 and returns null for anything else.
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

public class BindDeviceApi {
    public Datas bindDevice(String commToken, String bindStr, String deviceMac, String token) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);

        String url = "https://api.tvservice.example/v100/User/BindDevice";
        String sign = CryptoUtils.signRequest(url, nonce, timestamp);

        String commStr = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        // The device signature is CryptoUtils.sha256Hex over Build.SERIAL followed by the MAC; for
        // serial "A1" and MAC "m" the input is "A1m".
        String deviceSign = CryptoUtils.sha256Hex(getDeviceSerial() + deviceMac);

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("comm_token", commToken);
        dataMap.put("bind_str", bindStr);
        dataMap.put("devicemac", deviceMac);
        dataMap.put("devicesign", deviceSign);
        dataMap.put("sign", sign);

        // The inner map becomes JSON before encryption, so the whole payload travels as one
        // encrypted string in the data field.
        String datasString = new Gson().toJson(dataMap);


        String data = CryptoUtils.encryptAes(datasString,commStr);

        Map<String, String> tokenMap = new HashMap<>();
        tokenMap.put("token", token);
        tokenMap.put("data", data);
        tokenMap.put("nonce", nonce);
        tokenMap.put("timestamp", "" + timestamp);
        // The signature appears twice: inside the encrypted data and in plain form in the outer
        // parameters.
        tokenMap.put("sign", sign);

        JsonRequest<Parent> request = new JsonRequest<Parent>() {};
        Parent parent = request.post(url, null)
                .execute(tokenMap)
                .getData();
        return parseBindResult(parent,commStr);
    }

    private Datas parseBindResult(Parent parent, String commStr) {
        Datas datas =null;
        if (parent != null) {
            LogUtil.info("dataId=" + parent.getDataCode());
            LogUtil.info("code=" + parent.getCode());
            int code= parent.getCode();
            // Codes 4030 and 2000 give the same result, so callers cannot tell them apart from the
            // returned Datas. The data code is passed on without decryption.
            if(code == 4030){
                datas =new Datas();
                datas.setDataCode(parent.getDataCode());
            }else if (code == 2000) {
                LogUtil.info("绑定成功!");
                datas=new Datas();
                datas.setDataCode(parent.getDataCode());
            }
        }
        return datas;
    }


    /**
     * Build.SERIAL feeds the device signature; ResetPasswordApi has its own identical copy of this
     * method.
     */
    public static String getDeviceSerial() {
        return Build.SERIAL;
    }

}
