/*
 * Each request has its own result method. Failures come in two forms, a text message or the
 * exception itself, which matches the two failure paths of VersionCheckRequest.send.
 */
package com.pelsatro.goddess.live.login;

import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.bean.EpgBean;
import com.pelsatro.goddess.live.bean.KeyBean;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.bean.PushBean;
import com.pelsatro.goddess.live.bean.UserBean;

/**
 * The screen that the presenters report to, one method a request.
 */
public interface ResultView {
    void onVersionResult(Datas datas);
    void onHandshakeResult(Datas datas);
    void onPublicKeyResult(KeyBean keyBean);
    void onPushResult(PushBean pushBean);
    void onHeartbeatResult(Parent parent);
    void onUserResult(UserBean userBean);
    void onEpgResult(EpgBean epgBean);
    void onLoginResult(Parent parent);
    void onRechargeResult(Datas datas);
    /**
     * These are overloads: a String for transport messages and an Exception for parse or call
     * failures. Passing null needs a cast to pick one of them.
     */
    void onError(String error);
    void onError(Exception e);
}
