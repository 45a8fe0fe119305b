package com.pelsatro.goddess.live.presenter;

import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.api.VersionCheckRequest;
import com.pelsatro.goddess.live.login.ResultView;

/**
 * Sends Datas results to view.onVersionResult.
 */
public class DatasPresenter implements ResultCallback<Datas> {

    private ResultView view;
    private VersionCheckRequest request;

    /**
     * The request gets this presenter as its callback, so results come back through onSuccess,
     * onMessage and onError.
     */
    public DatasPresenter(ResultView view) {
        this.request = new VersionCheckRequest(this);
        this.view = view;
    }

    /**
     * Unlike the other presenters, this has no try/catch, so anything requestVersion throws
     * reaches the caller.
     */
    public void fetch(String key) {
        request.requestVersion(key);
    }

    @Override
    public void onSuccess(Datas bean) {
        view.onVersionResult(bean);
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
