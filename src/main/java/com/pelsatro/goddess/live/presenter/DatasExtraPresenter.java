/*
 * Starts a recharge and sends its outcome to a ResultView. The constructor creates a
 * RechargeRequest with this presenter as its callback. fetch passes token, card number and
 * password to requestRecharge. The request then answers through onSuccess, onMessage or onError,
 * which forward to the view's onRechargeResult or one of its two onError overloads.
 */
package com.pelsatro.goddess.live.presenter;

import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.api.RechargeRequest;
import com.pelsatro.goddess.live.login.ResultView;

public class DatasExtraPresenter implements ResultCallback<Datas> {

    private ResultView view;
    private RechargeRequest request;

    public DatasExtraPresenter(ResultView view) {
        // The view is assigned only after the request exists, so the request must not call back
        // from inside its constructor.
        this.request = new RechargeRequest(this);
        this.view = view;
    }

    public void fetch(String token, String cardNumber, String cardPassword) {
        try {
            request.requestRecharge(token, cardNumber, cardPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent to onRechargeResult so the view can tell recharge results from other Datas deliveries.
     */
    @Override
    public void onSuccess(Datas bean) {
        view.onRechargeResult(bean);
    }

    /**
     * A text-only failure reaches the view through the onError overload that takes a String.
     */
    @Override
    public void onMessage(String message) {
        view.onError(message);
    }

    @Override
    public void onError(Exception e) {
        view.onError(e);
    }
}
