/*
 * Runs a key agreement call and reports its outcome to a ResultView. The constructor builds a
 * KeyAgreeRequest with this presenter as callback. fetch forwards token, agreed and key to
 * requestKeyAgree. Results return through the three callback methods: a Datas result goes to
 * onHandshakeResult, and messages and exceptions go to the view's onError overloads.
 */
package com.pelsatro.goddess.live.presenter;

import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.api.KeyAgreeRequest;
import com.pelsatro.goddess.live.login.ResultView;

public class DatasParamPresenter implements ResultCallback<Datas> {

    private ResultView view;
    private KeyAgreeRequest request;

    public DatasParamPresenter(ResultView view) {
        this.request = new KeyAgreeRequest(this);
        this.view = view;
    }

    /**
     * Arguments are passed on unchanged; nothing here checks them for null or empty values.
     */
    public void fetch(String token, String agreed, String key) {
        try {
            request.requestKeyAgree(token, agreed, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses onHandshakeResult, so a view that shares several presenters can tell this result
     * apart.
     */
    @Override
    public void onSuccess(Datas bean) {
        view.onHandshakeResult(bean);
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
