/*
 * Fetches the channel list for one resource and combo with a blocking POST. getChannels encrypts
 * the two ids with the stored comm_str key and posts them with the token. It logs the envelope and
 * passes it to parseChannels. On code 2000, parseChannels decrypts and parses the list and stamps
 * each channel with the request's ids, so later code can tell which request a channel came from. A
 * null response or any other code returns null.
 */
package com.pelsatro.goddess.live.servers;

import com.pelsatro.goddess.live.bean.ChannelBean;
import com.pelsatro.goddess.live.bean.ChannelListBean;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.security.CryptoUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelApi {
    /**
     * Only token and data are sent. data is "resourceId:comboId" encrypted with comm_str, so 12 and
     * 3 give "12:3".
     */
    public ChannelBean getChannels(String token, int resourceId, int comboId) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = CryptoUtils.randomString(8);

        String url = "https://api.tvservice.example/v100/link/GetChannel";
        CryptoUtils.signRequest(url, nonce, timestamp);

        String commStr = PrefsUtil.getString("comm_str", TVApplication.getInstance());


        // The stored comm_str key is both the encryption key here and the decryption key for the
        // response.
        String data = CryptoUtils.encryptAes(resourceId + ":" + comboId,commStr);
        LogUtil.info("data=" +data);
        LogUtil.info("date=" +timestamp);

        // The fresh ciphertext is decrypted straight back only so the round trip can be logged.
        String decrypt = CryptoUtils.decryptAes(data,commStr);
        LogUtil.info("decrypt=" +decrypt);

        Map<String, String> tokenMap = new HashMap<>();
        tokenMap.put("token", token);
        tokenMap.put("data", data);

        JsonRequest<Parent> request = new JsonRequest<Parent>() {};
        Parent parent = request.post(url, null)
                .execute(tokenMap)
                .getData();
        // A null response skips these logs; parseChannels returns null for it.
        if (parent != null) {
            LogUtil.info(parent.getDataCode());
            LogUtil.info("code=" + parent.getCode());
        }
        return parseChannels(parent, commStr, resourceId, comboId);
    }

    // 解析 频道列表
    private ChannelBean parseChannels(Parent parent, String commStr, int resourceId, int comboId) {
        ChannelBean chBean = null;
        if (parent != null) {
            int code= parent.getCode();
            // On code 2000 the decrypted JSON must contain a non-null list. Each channel is
            // stamped with this request's resourceId and comboId.
            if (code == 2000) {
                String str = CryptoUtils.decryptAes(parent.getDataCode(),commStr);
                LogUtil.info("str=" +str);

                // The decrypted text is parsed as ChannelBean JSON; a body without a list makes
                // getList return null, and the size log below throws NullPointerException.
                chBean = new Gson().fromJson(str, ChannelBean.class);

                LogUtil.info("datas=" +chBean.toString());
                LogUtil.info("datas size=" +chBean.getList().size());

                List<ChannelListBean> list = chBean.getList();

                // The new list keeps the original order and holds the same objects, which are
                // changed in place by the setters.
                List<ChannelListBean> newChannelListBeans = new ArrayList<ChannelListBean>();
                for (int i = 0; i < list.size(); i++) {
                    ChannelListBean channelListBean = list.get(i);
                    channelListBean.setResourceId(resourceId);
                    channelListBean.setComboId(comboId);
                    newChannelListBeans.add(channelListBean);
                }
                chBean.setList(newChannelListBeans);
            }
        }
        return chBean;
    }
}
