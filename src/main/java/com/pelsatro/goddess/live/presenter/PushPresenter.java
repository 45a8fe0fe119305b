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
     * od is passed through as is. Exceptions thrown by requestPush are printed and not reported to
     * the view.
     */
    public void fetch(String od) {
        try {
            request.requestPush(od);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same onSuccess path as other presenters, so the view tells results apart by bean
     * type.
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
