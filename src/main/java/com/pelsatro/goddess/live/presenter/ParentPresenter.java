/*
 * Wraps a KeepAliveRequest whose callback is this presenter. fetch sends the token, and messages
 * and exceptions go to the view's onError overloads.
 */
package com.pelsatro.goddess.live.presenter;

import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.api.KeepAliveRequest;
import com.pelsatro.goddess.live.login.ResultView;

/**
 * The keep-alive result arrives as a Parent and goes to view.onHeartbeatResult.
 */
public class ParentPresenter implements ResultCallback<Parent> {

    private ResultView view;
    private KeepAliveRequest request;

    public ParentPresenter(ResultView view) {
        this.request = new KeepAliveRequest(this);
        this.view = view;
    }

    /**
     * Each call sends one keep-alive with the given token; repeating it is up to the caller.
     */
    public void fetch(String token) {
        try {
            request.sendKeepAlive(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(Parent bean) {
        view.onHeartbeatResult(bean);
    }

    @Override
    public void onMessage(String message) {
        view.onError(message);
    }

    @Override
    public void onError(Exception e) {
        view.onError(e);
    }
}
