/*
 * Runs LoginApi.login with the token, user, password and MAC in a BackgroundCall, so the network
 * wait stays off the main thread and the Parent or the exception arrives on it.
 */
package com.pelsatro.goddess.live.api;

import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.servers.LoginApi;

/**
 * Logs in through LoginApi off the main thread and hands on its Parent.
 */
public class LoginRequest {
    private ResultCallback<Parent> listener;

    public LoginRequest(ResultCallback<Parent> listener) {
        this.listener = listener;
    }

    /**
     * Nothing here checks the arguments; they go to LoginApi exactly as given.
     */
    public void login(final String token, final String user, final String password, final String mac) {
        new BackgroundCall<Parent>(listener) {
            @Override
            Parent call() throws Exception {
                return new LoginApi().login(token, user, password, mac);
            }
        }.start();
    }
}
