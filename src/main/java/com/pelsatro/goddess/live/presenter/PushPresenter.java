package com.pelsatro.goddess.live.presenter;

import com.pelsatro.goddess.live.bean.PushBean;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.api.PushRequest;
import com.pelsatro.goddess.live.login.ResultView;

public class PushPresenter implements ResultCallback<PushBean> {

    private ResultView view;
    private PushRequest request;

    public PushPresenter(ResultView view) {
        this.request = new PushRequest(this);
        this.view = view;
    }

    /**
     * token is passed through as is. Exceptions thrown by requestPush are printed and not reported to
     * the view.
     */
    public void fetch(String token) {
        try {
            request.requestPush(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes to the view's own onPushResult.
     */
    @Override
    public void onSuccess(PushBean bean) {
        view.onPushResult(bean);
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
