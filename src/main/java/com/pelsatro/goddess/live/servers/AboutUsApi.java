/*
 * Fetches an AboutUs record with a blocking POST. fetchAboutUs sends the token with a fresh nonce,
 * a seconds timestamp and a signature over the URL, nonce and timestamp. parseAboutUs then checks
 * the Parent envelope, decrypts its data with the stored comm_str key and parses the JSON. A null
 * response or any code other than 2000 yields null.
 */
package com.pelsatro.goddess.live.servers;

import com.pelsatro.goddess.live.bean.AboutUs;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AboutUsApi {
    public AboutUs fetchAboutUs(String token) throws IOException {
        // Seconds, not milliseconds: 12345678 ms gives 12345.
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);

        String url = "https://api.tvservice.example/v100/Core/GetConfig";
        String sign = CryptoUtils.signRequest(url, nonce, timestamp);

        // The comm_str key must already be stored in preferences; it is used here only to decrypt
        // the response.
        String commStr = PrefsUtil.getString("comm_str", TVApplication.getInstance());

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("nonce", nonce);
        params.put("timestamp", "" + timestamp);
        params.put("sign", sign);

        // The empty anonymous subclass records Parent in its generic superclass signature, where
        // reflection can read the type.
        JsonRequest<Parent> request = new JsonRequest<Parent>() {};
        Parent parent = request.post(url, null)
                .execute(params)
                .getData();
        return parseAboutUs(parent, commStr);
    }

    private AboutUs parseAboutUs(Parent parent, String commStr) {
        AboutUs aboutUs = null;
        if (parent != null) {
           LogUtil.info("dataId=" + parent.getDataCode());
            LogUtil.info("code=" + parent.getCode());
            int code= parent.getCode();
            // Only code 2000 is decrypted and parsed; the data is AES-decrypted with comm_str and
            // then read as AboutUs JSON.
            if (code == 2000) {
                String str = CryptoUtils.decryptAes(parent.getDataCode(), commStr);
                LogUtil.info(str);
                aboutUs = new Gson().fromJson(str, AboutUs.class);
            }
        }
        return aboutUs;
    }
}
