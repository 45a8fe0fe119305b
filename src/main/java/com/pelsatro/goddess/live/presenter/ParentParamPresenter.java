/*
 * Performs login and reports the outcome to a ResultView. The constructor creates a LoginRequest
 * that calls back into this presenter. fetch hands token, user, password and mac to login. A
 * Parent result goes to onLoginResult, while messages and exceptions go to the view's onError
 * overloads.
 */
package com.pelsatro.goddess.live.presenter;

import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.api.LoginRequest;
import com.pelsatro.goddess.live.login.ResultView;

public class ParentParamPresenter implements ResultCallback<Parent> {

    private ResultView view;
    private LoginRequest request;

    public ParentParamPresenter(ResultView view) {
        this.request = new LoginRequest(this);
        this.view = view;
    }

    /**
     * All four strings go to login unchanged; nothing here checks them for null or empty values.
     */
    public void fetch(String token, String user, String password, String mac) {
        try {
            request.login(token, user, password, mac);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes to onLoginResult, so the view can tell the login result from other Parent results.
     */
    @Override
    public void onSuccess(Parent bean) {
        view.onLoginResult(bean);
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
