/*
 * Sends an RSA update request and reports the result to a ResultView. The constructor creates an
 * RsaUpdateRequest bound to this presenter as callback. fetch forwards token and rsaUpdate to
 * requestRsaUpdate. The request answers through onSuccess with a KeyBean, or through onMessage or
 * onError, which go to the view's matching onError overload.
 */
package com.pelsatro.goddess.live.presenter;

import com.pelsatro.goddess.live.bean.KeyBean;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.api.RsaUpdateRequest;
import com.pelsatro.goddess.live.login.ResultView;

public class KeyPresenter implements ResultCallback<KeyBean> {

    private ResultView view;
    private RsaUpdateRequest request;

    public KeyPresenter(ResultView view) {
        this.request = new RsaUpdateRequest(this);
        this.view = view;
    }

    /**
     * rsaUpdate is passed through as is; no encoding or check happens here.
     */
    public void fetch(String token, String rsaUpdate) {
        try {
            request.requestRsaUpdate(token, rsaUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * KeyBean results go to the view's own onPublicKeyResult.
     */
    @Override
    public void onSuccess(KeyBean bean) {
        view.onPublicKeyResult(bean);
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
