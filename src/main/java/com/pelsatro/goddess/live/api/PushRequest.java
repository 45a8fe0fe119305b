/*
 * Runs PushApi.fetchPush in a BackgroundCall and delivers its PushBean, or the exception it
 * throws, to the listener on the main thread.
 */
package com.pelsatro.goddess.live.api;

import com.pelsatro.goddess.live.bean.PushBean;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.servers.PushApi;

/**
 * Fetches the push messages through PushApi off the main thread.
 */
public class PushRequest {
    private ResultCallback<PushBean> listener;

    public PushRequest(ResultCallback<PushBean> listener) {
        this.listener = listener;
    }

    /**
     * Every call makes a new fetch; nothing here caches earlier replies.
     */
    public void requestPush(final String token) {
        new BackgroundCall<PushBean>(listener) {
            @Override
            PushBean call() throws Exception {
                return new PushApi().fetchPush(token);
            }
        }.start();
    }
}
