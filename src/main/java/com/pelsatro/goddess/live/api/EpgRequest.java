/*
 * Wraps EpgApi.getEpg in a BackgroundCall, so the blocking fetch runs on the app's pool and its
 * EpgBean or exception reaches the listener on the main thread.
 */
package com.pelsatro.goddess.live.api;

import com.pelsatro.goddess.live.bean.EpgBean;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.servers.EpgApi;

/**
 * Fetches a channel's EPG through EpgApi off the main thread.
 */
public class EpgRequest {
    private ResultCallback<EpgBean> listener;

    public EpgRequest(ResultCallback<EpgBean> listener) {
        this.listener = listener;
    }

    /**
     * Each call starts a new, independent fetch; the parameters are final because the anonymous
     * class captures them.
     */
    public void requestEpg(final String token, final int channelId) {
        new BackgroundCall<EpgBean>(listener) {
            @Override
            EpgBean call() throws Exception {
                return new EpgApi().getEpg(token, channelId);
            }
        }.start();
    }
}
