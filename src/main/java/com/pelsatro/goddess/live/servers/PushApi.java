/*
 * Fetches pending push content for a token and decodes it into a PushBean. fetchPush() builds the
 * same signed envelope as the other API calls. The stored "feature" and the sign are JSON-encoded,
 * AES-encrypted with the stored "comm_str" key, and posted with token, nonce, seconds timestamp
 * and sign. parsePush() then decrypts the reply's data code with that same key and maps the plain
 * text onto PushBean with Gson.
 */
package com.pelsatro.goddess.live.servers;

import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.bean.PushBean;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PushApi {

    /**
     * Returns null when nothing was parsed, when the server answers 4030, or for any code other
     * than 2000. An IOException from the request propagates to the caller.
     */
    public PushBean fetchPush(String token) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);
        String sign = CryptoUtils.signRequest("https://api.livetv.example/v100/User/Push", nonce, timestamp);
        // Read once and used both to encrypt the request and, through parsePush, to decrypt the
        // reply, so a key stored mid-call does not split the two.
        String comm_str = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        String feature = PrefsUtil.getString("feature", TVApplication.getInstance());
        LogUtil.info("comm_str");
        LogUtil.info("feature");

        Map<String, String> map = new HashMap<String, String>();

        map.put("feature", feature);
        map.put("sign", sign);
        Gson gson = new Gson();
        String str = gson.toJson(map);
        LogUtil.info("gson=" + map.keySet());
        String data = CryptoUtils.encryptAes(str, comm_str);
        LogUtil.info("data=" + data);
        LogUtil.info("date=" + timestamp);//时间戳
        String decrypt = CryptoUtils.decryptAes(data, comm_str);

        LogUtil.info("decrypt");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("data", data);
        params.put("nonce", nonce);
        params.put("timestamp", timestamp + "");
        params.put("sign", sign);

        LogUtil.info("token");
        // The anonymous subclass supplies Parent as the type JsonRequest deserialises into.
        Parent parent = new JsonRequest<Parent>() {
        }.post("https://api.livetv.example/v100/User/Push", null)
                .execute(params).getData();

        if (parent != null) {
            LogUtil.info(parent.getDataCode());
            LogUtil.info("code=" + parent.getCode());
        }
        return parsePush(parent, comm_str);
    }

    private PushBean parsePush(Parent parent, String comm_str) {
        if (parent != null) {
            // A 4030 reply returns null, the same result as a failed parse, so callers cannot tell
            // the two apart from the return value alone.
            if (parent.getCode() == 4030) {

                return null;
            } else if (parent.getCode() == 2000) {
                // On 2000 the data code is decrypted with comm_str, and the text is expected to be
                // JSON for PushBean. The bean may still be null if that text holds no JSON value.
                String str = CryptoUtils.decryptAes(parent.getDataCode(), comm_str);
                LogUtil.info("str=" + str);
                Gson gson = new Gson();
                PushBean pushBean = gson.fromJson(str, PushBean.class);
                if (pushBean != null) {
                    LogUtil.info("pushBean" + pushBean);
                    LogUtil.info("pushBean Msglits:" + pushBean.getMsglits());
                    LogUtil.info("pushBean Verlits:" + pushBean.getVerlits());
                    LogUtil.info("pushBean verlitsBeen:" + pushBean.getVerlits());
                }
                return pushBean;
            }
        }
        return null;

    }
}
