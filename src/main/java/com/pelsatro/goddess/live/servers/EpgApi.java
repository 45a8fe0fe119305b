/*
 * Fetches the programme guide for one channel with a blocking POST. getEpg encrypts the channel id
 * with the stored comm_str key and sends it as data with the token, a nonce, a seconds timestamp
 * and a signature. parseEpg decrypts and parses the response on code 2000, and stores the returned
 * filmid in preferences as a side effect. A null response or any other code returns null.
 */
package com.pelsatro.goddess.live.servers;

import com.pelsatro.goddess.live.bean.EpgBean;
import com.pelsatro.goddess.live.bean.EpgDataBean;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpgApi {

    public EpgBean getEpg(String token, int channelId) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);

        String url = "https://api.tvservice.example/v100/link/GetEpg";
        String sign = CryptoUtils.signRequest(url, nonce, timestamp);

        String commStr = PrefsUtil.getString("comm_str", TVApplication.getInstance());
        // The feature value comes from preferences and is logged.
        String feature = PrefsUtil.getString("feature", TVApplication.getInstance());
        LogUtil.info("feature=" +feature);


        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("feature", feature);
        dataMap.put("sign", sign);
        String datasString = new Gson().toJson(dataMap);
        LogUtil.info("gson="+datasString);
        // The data field carries only the channel id as text, so 42 is encrypted as "42".
        String data = CryptoUtils.encryptAes(channelId+"",commStr);
        LogUtil.info("data=" +data);
        LogUtil.info("date=" +timestamp);

        // Decrypted straight back only so the round trip can be logged.
        String decrypt = CryptoUtils.decryptAes(data,commStr);
        LogUtil.info("decrypt=" +decrypt);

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
        // A null response skips these logs; parseEpg returns null for it.
        if (parent != null) {
            LogUtil.info(parent.getDataCode());
            LogUtil.info("code=" + parent.getCode());
        }
        return parseEpg(parent,commStr);
    }

    private EpgBean parseEpg(Parent parent, String commStr) {
        EpgBean epgBean =null;
        if (parent != null) {
            int code= parent.getCode();
            if (code == 2000) {
                String str = CryptoUtils.decryptAes(parent.getDataCode(),commStr);
                LogUtil.info("str=" +str);
                epgBean = new Gson().fromJson(str, EpgBean.class);

                // The parsed body must have a list object; otherwise getList returns null and this
                // line throws NullPointerException.
                String filmid = epgBean.getList().getFilmid();
                LogUtil.info("filmid=" + filmid);

                // Each successful call overwrites the "filmid" preference with the latest value,
                // even when the EPG is for another channel.
                PrefsUtil.putString("filmid", filmid, TVApplication.getInstance());

                List<EpgDataBean> epg = epgBean.getList().getEpg();

                for (int i = 0; i < epg.size(); i++) {
                    EpgDataBean epgDataBean = epg.get(i);
                    epgDataBean.getName();
                    epgDataBean.getStartTime();
                    epgDataBean.getEndTime();
                }
            }
        }
        return epgBean;
    }
}
