/*
 * Runs KeepAliveApi.keep in a BackgroundCall; the Parent it returns goes to onSuccess whatever its
 * code, and only a thrown exception goes to onError.
 */
package com.pelsatro.goddess.live.api;

import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.servers.KeepAliveApi;

/**
 * Sends the heartbeat off the main thread and hands on the server's Parent (2000, 4011, ...).
 */
public class KeepAliveRequest {
    private ResultCallback<Parent> listener;

    public KeepAliveRequest(ResultCallback<Parent> listener) {
        this.listener = listener;
    }

    /**
     * Callers decide what each code means; nothing here retries or schedules the next heartbeat.
     */
    public void sendKeepAlive(final String token) {
        new BackgroundCall<Parent>(listener) {
            @Override
            Parent call() throws Exception {
                return new KeepAliveApi().keep(token);
            }
        }.start();
    }
}
