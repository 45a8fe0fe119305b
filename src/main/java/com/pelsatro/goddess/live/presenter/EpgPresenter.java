/*
 * Fetches the programme guide for one channel. The constructor creates an EpgRequest that calls
 * back into this presenter. fetch passes a token and an int channel id to requestEpg. An EpgBean
 * result goes to onEpgResult, and messages and exceptions go to onError.
 */
package com.pelsatro.goddess.live.presenter;

import com.pelsatro.goddess.live.bean.EpgBean;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.api.EpgRequest;
import com.pelsatro.goddess.live.login.ResultView;

public class EpgPresenter implements ResultCallback<EpgBean> {

    private ResultView view;
    private EpgRequest request;

    public EpgPresenter(ResultView view) {
        this.request = new EpgRequest(this);
        this.view = view;
    }

    public void fetch(String token, int channelId) {
        try {
            request.requestEpg(token, channelId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole EpgBean, including its code, is passed on without any check of that code here.
     */
    @Override
    public void onSuccess(EpgBean bean) {
        view.onEpgResult(bean);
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
