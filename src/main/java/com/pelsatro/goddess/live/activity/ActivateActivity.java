/*
 * Puts up eight buttons, and each one runs a single server call on a new background thread and
 * writes the outcome to the log. onCreate reads a serialized Datas object from the launching
 * intent, binds the buttons, and sends every click through onClick's switch on the view id. Each
 * worker reads the shared comm_token preference itself, and most also log the token held in the
 * Datas extra. The Fcvs, channel and EPG paths walk from the user bean to its user data list and
 * then to each entry's groud list, and request the channels for every groud's resource id. The EPG
 * path then asks for the guide of each channel, and none of the results are passed back to the UI
 * thread.
 */
package com.pelsatro.goddess.live.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.live.bean.ChannelListBean;
import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.bean.GroudBean;
import com.pelsatro.goddess.live.bean.UserBean;
import com.pelsatro.goddess.live.bean.UserDataBean;
import com.pelsatro.goddess.live.device.FavoriteStore;
import com.pelsatro.goddess.live.servers.ChannelApi;
import com.pelsatro.goddess.live.servers.EpgApi;
import com.pelsatro.goddess.live.servers.KeepAliveApi;
import com.pelsatro.goddess.live.servers.LogoutApi;
import com.pelsatro.goddess.live.servers.PushApi;
import com.pelsatro.goddess.live.servers.RechargeApi;
import com.pelsatro.goddess.live.servers.UserService;
import com.pelsatro.goddess.publics.BaseActivity;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;

import java.util.List;

public class ActivateActivity extends BaseActivity implements View.OnClickListener {
    private Button keepButton;
    private Button exitButton;
    private Button pushButton;
    private Button userDataButton;
    private Button rechargeButton;
    private Button channelButton;
    private Button epgButton;
    private Button fcvsButton;
    /**
     * Serialized extra from the launching intent; the workers only log its token, while every
     * request sends the comm_token preference instead.
     */
    private Datas datas;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super .onCreate(savedInstanceState);
        setContentView(R.layout. activate_activity );
        datas = (Datas) getIntent().getSerializableExtra("datas");
        bindViews();
        setListeners();

    }

    /**
     * Has to run after setContentView, because findViewById searches the inflated layout, and
     * before setListeners, which uses these fields.
     */
    private void bindViews() {
        keepButton = findViewById(R.id.keep);
        exitButton = findViewById(R.id.exit);
        pushButton = findViewById(R.id.push);
        userDataButton = findViewById(R.id.userdata);
        rechargeButton = findViewById(R.id.recharge);
        channelButton = findViewById(R.id.channel);
        epgButton = findViewById(R.id.epg);
        fcvsButton = findViewById(R.id.fcvs);
    }
    private void setListeners(){
        keepButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        pushButton.setOnClickListener(this);
        userDataButton.setOnClickListener(this);
        rechargeButton.setOnClickListener(this);
        channelButton.setOnClickListener(this);
        epgButton.setOnClickListener(this);
        fcvsButton.setOnClickListener(this);
    }
    /**
     * Every case returns at once because the work runs on a new thread, so repeated taps start
     * calls in parallel; ids not listed here are ignored.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){

            case R.id.keep:
                heartbeat();
                break;
            case R.id.push:
                pushData();
                break;
            case R.id.exit:
                logout();
                break;
            case R.id.userdata:
                fetchUserInfo();
                break;
            case R.id.recharge:
                recharge();
                break;
            case R.id.channel:
                fetchChannels();
                break;
            case R.id.epg:
                fetchEpg();
                break;
            case R.id.fcvs:
                loadFcvs();
                break;
        }
    }

    /**
     * Loads the FavoriteStore config and logs the filmid preference, then lists the channels of
     * every group the user belongs to and logs each channel id.
     */
    private void loadFcvs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.info("调用Fcvs");
                ChannelApi channelApi = new ChannelApi();
                FavoriteStore.loadConfig();
                String comm_token = PrefsUtil.getString("comm_token", TVApplication.getInstance());
                LogUtil.info("串码 filmid="+PrefsUtil.getString("filmid", TVApplication.getInstance()));
                UserService userService = new UserService();

                /**
                 * userbean中包含userdata,userdata中包含groud
                 * 获取groud中的resgroud_id ,在根据resgroud_id请求Channel接口获取频道
                 */
                try {
                    UserBean userBean = userService.fetchUserBean(comm_token);
                    // A null bean skips the traversal without logging anything; this is the only
                    // path that checks for it.
                    if(userBean != null) {
                        List<UserDataBean> userDataBeans = userBean.getUserData();
                        // The calls run one after another on this thread; for example, 2 user data
                        // entries with 3 groups each make 6 getChannels calls in sequence.
                        for (int i = 0; i < userDataBeans.size(); i++) {
                            LogUtil.info("pk_id=" + userDataBeans.get(i).getComboId());
                            List<GroudBean> groudBeans = userDataBeans.get(i).getGroud();
                            for (int j = 0; j < groudBeans.size(); j++) {
                                int resgroudId = userDataBeans.get(i).getGroud().get(j).getResourceId();
                                LogUtil.info("resgroud_id:" + resgroudId);
                                // The list is used as soon as the call returns, so getChannels
                                // hands back its result on the calling thread rather than through
                                // a callback.
                                List<ChannelListBean> channelList = channelApi.getChannels(comm_token, resgroudId, 0).getList();
                                for (int k = 0; k < channelList.size(); k++) {
                                    LogUtil.info(" 分组频道  Id=" + channelList.get(k).getId());
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Extends the channel traversal with one getEpg call per channel. For example, groups holding
     * 10 and 5 channels cause 2 channel requests and 15 EPG requests, and every EPG result is
     * discarded.
     */
    private void fetchEpg() {
        new Thread(new Runnable() {
            @Override
            //获取节目单
            public void run() {

                UserService userService = new UserService();
                ChannelApi channelApi = new ChannelApi();
                EpgApi epgApi = new EpgApi();
                /**
                 * userbean中包含userdata,userdata中包含groud
                 * 获取groud中的resgroud_id ,在根据resgroud_id请求Channel接口获取频道, 再请求每个频道的Epg
                 */
                try {
                    LogUtil.info("token="+datas.getToken());
                    String comm_token = PrefsUtil.getString("comm_token", TVApplication.getInstance());
                    // There is no null check here, so a null user bean makes getUserData throw,
                    // and the catch below ends the whole run.
                    List<UserDataBean> userData = userService.fetchUserBean(comm_token).getUserData();
                    for (int i = 0; i < userData.size(); i++) {
                        List<GroudBean> groudBeans = userData.get(i).getGroud();
                        for (int j = 0; j < groudBeans.size(); j++) {
                            int resgroudId = userData.get(i).getGroud().get(j).getResourceId();
                            LogUtil.info("调用获取频道接口");
                            LogUtil.info("resgroud_id=" + resgroudId);
                            List<ChannelListBean> beans = channelApi.getChannels(comm_token, resgroudId, 0).getList();
                            for (int k = 0; k < beans.size(); k++) {
                                int id = beans.get(k).getId();
                                LogUtil.info("调用获取Epg接口");
                                LogUtil.info("id="+id);
                                // Passes the same id as logged above; any exception here stops the
                                // loops for every remaining channel and group.
                                epgApi.getEpg(comm_token, beans.get(k).getId());
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Same traversal as the EPG path but stops at the channel request, and its return value is
     * ignored.
     */
    private void fetchChannels() {
        new Thread(new Runnable() {
            @Override
            //获取频道
            public void run() {

                UserService userService = new UserService();
                ChannelApi channelApi = new ChannelApi();
                /**
                 * userbean中包含userdata,userdata中包含groud
                 * 获取groud中的resgroud_id ,在根据resgroud_id请求Channel接口获取频道
                 */
                try {
                    LogUtil.info("token="+datas.getToken());
                    String comm_token = PrefsUtil.getString("comm_token", TVApplication.getInstance());
                    List<UserDataBean> userData = userService.fetchUserBean(comm_token).getUserData();
                    for (int i = 0; i < userData.size(); i++) {
                        List<GroudBean> groudBeans = userData.get(i).getGroud();
                        for (int j = 0; j < groudBeans.size(); j++) {
                            int resgroudId = userData.get(i).getGroud().get(j).getResourceId();
                            LogUtil.info("调用获取频道接口");
                            LogUtil.info("resgroud_id="+resgroudId);
                            channelApi.getChannels(comm_token,resgroudId, 0);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Sends the comm_token with fixed licence key and password arguments; a data code of "0" is
     * logged as success and any other code as failure.
     */
    private void recharge() {
        new Thread(new Runnable() {
            @Override
            //充值
            public void run() {
                LogUtil.info("调用充值接口");
                RechargeApi rechargeApi = new RechargeApi();
                try {
                    LogUtil.info("token="+datas.getToken());
                    if (rechargeApi.recharge(PrefsUtil.getString("comm_token", TVApplication.getInstance()), "LIC_KEY_PLACEHOLDER", "LIC_PWD_PLACEHOLDER").getDataCode().equals("0")) {
                        LogUtil.info("充值成功");
                    } else {
                        LogUtil.info("充值失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Requests the user bean and discards it, so the only visible outcome is the log.
     */
    private void fetchUserInfo() {
        new Thread(new Runnable() {
            @Override
            //获取用户信息
            public void run() {
                LogUtil.info("调用用户信息接口");
                UserService userService = new UserService();
                try {
                    LogUtil.info("token="+datas.getToken());
                    userService.fetchUserBean(PrefsUtil.getString("comm_token", TVApplication.getInstance()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Any non-null result counts as success; a null result logs nothing.
     */
    private void pushData() {
        new Thread(new Runnable() {
            @Override
            //推送
            public void run() {
                LogUtil.info("调用推送接口");
                PushApi pushApi = new PushApi();
                try {
                    LogUtil.info("token="+datas.getToken());
                    if (pushApi.fetchPush(PrefsUtil.getString("comm_token", TVApplication.getInstance())) != null) {
                        LogUtil.info("推送成功!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * A data code of "0" is logged as success; there is no else branch, so any other code is
     * silent.
     */
    private void logout() {
        new Thread(new Runnable() {
            @Override
            //退出
            public void run() {
                LogUtil.info("调用退出接口");
                LogoutApi logoutApi = new LogoutApi();
                try {
                    LogUtil.info("token="+datas.getToken());
                    if (logoutApi.logout(PrefsUtil.getString("comm_token", TVApplication.getInstance())).getDataCode().equals("0")) {
                        LogUtil.info("退出成功");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Keep-alive call; as with logout, only a data code of "0" is logged, and this worker does not
     * touch the Datas extra.
     */
    private void heartbeat() {
        new Thread(new Runnable() {
            @Override
            //心跳接口
            public void run() {
                LogUtil.info("调用心跳接口");
                KeepAliveApi keepAliveApi = new KeepAliveApi();
                try {
                    if (keepAliveApi.keepAlive(PrefsUtil.getString("comm_token", TVApplication.getInstance())).getDataCode().equals("0")) {
                        LogUtil.info("心跳成功");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
