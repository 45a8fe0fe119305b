/*
 * Loads user data and hands it to a ResultView. The constructor creates a UserDataRequest with
 * this presenter as its callback. fetch passes the token to requestUserData. A UserBean result
 * goes to onUserResult, and messages and exceptions go to the view's onError overloads.
 */
package com.pelsatro.goddess.live.presenter;

import com.pelsatro.goddess.live.bean.UserBean;
import com.pelsatro.goddess.live.listeners.ResultCallback;
import com.pelsatro.goddess.live.api.UserDataRequest;
import com.pelsatro.goddess.live.login.ResultView;

public class UserPresenter implements ResultCallback<UserBean> {

    private ResultView view;
    private UserDataRequest request;

    public UserPresenter(ResultView view) {
        this.request = new UserDataRequest(this);
        this.view = view;
    }

    /**
     * The token is passed through unchanged, with no null or empty check.
     */
    public void fetch(String token) {
        try {
            request.requestUserData(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UserBean goes to the view's own onUserResult.
     */
    @Override
    public void onSuccess(UserBean bean) {
        view.onUserResult(bean);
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
