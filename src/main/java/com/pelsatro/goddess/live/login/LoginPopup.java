/*
 * Shows a full-screen popup that holds a login form, a registration form and a
 * registration-success panel, all in one inflated layout, and moves between them by changing view
 * visibility. Each network call (captcha image, registration, login, device binding) runs in its
 * own AsyncTask, and its result is applied in onPostExecute on the main thread. The captcha result
 * takes one more hop through a main-looper Handler. When a login answers with code 4060, a
 * bind-device dialog opens, and a successful bind retries the same login. Results that leave the
 * popup go to an optional LoginListener. Credentials saved through FavoriteStore pre-fill the
 * login fields and are rewritten after a successful registration or login.
 */
package com.pelsatro.goddess.live.login;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.live.device.FavoriteStore;
import com.pelsatro.goddess.live.bean.Bindpklist;
import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.bean.User;
import com.pelsatro.goddess.live.security.BitmapUtils;
import com.pelsatro.goddess.live.security.DialogUtils;
import com.pelsatro.goddess.live.security.NetworkUtils;
import com.pelsatro.goddess.live.security.Validator;
import com.pelsatro.goddess.live.servers.BindDeviceApi;
import com.pelsatro.goddess.live.servers.LoginApi;
import com.pelsatro.goddess.live.servers.RegisterApi;
import com.pelsatro.goddess.live.servers.VerifyService;
import com.pelsatro.goddess.publics.CacheUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 登陆界面
 */
public class LoginPopup extends PopupWindow implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Used to inflate the layout, build the spinner adapter and create every MaterialDialog.
     */
    private Context context;
    private View contentView;
    private TextView versionText;
    private RelativeLayout loginLayout;
    private LinearLayout loginForm;// 登陆
    private TextView errorText;// 错误信息提示
    private ImageView loginBgImage, verifyImage;// 登陆背景图,验证码
    private EditText usernameInput, passwordInput, verifyCodeInput, aliasInput, answerInput;// 用户名，密码输入框，验证码
    private CheckBox passwordCheckBox;
    private Spinner accountTypeSpinner;
    private Button loginButton, forgetButton, registerButton, confirmButton, cancelButton, quickRegisterButton,
            toLoginButton;
    private ArrayAdapter<String> accountTypeAdapter;

    private LinearLayout registerForm, successLayout;// 注册
    /**
     * Starts at "2" to match the spinner's initial selection of index 1 (email) in initViews. The
     * spinner listener later sets it to "1" or "2", and the value is sent to register and
     * validateRegister.
     */
    private String accountType = "2";// 1:phone 2:email

    /**
     * The constructor overwrites this default. initState reads it once to decide which form is
     * visible first.
     */
    private boolean registerMode = true;     //登陆/注册模式
    /**
     * Set by the register and quick-register buttons. When true, confirm skips validateRegister
     * and sends a null alias.
     */
    private boolean quickRegister = false;   //快速注册

    private TextView usernameText, passwordText, pkidText, aliasText, pkNumberText;
    /**
     * Loaded in initState from FavoriteStore.loadConfig and sent with every register, login and
     * bind request.
     */
    private String deviceCode;
    private LinearLayout setmealLayout, pkNumberLayout, aliasLayout;

    /**
     * May stay null. Every notify helper checks for that, so results are dropped quietly when no
     * listener was set.
     */
    private LoginListener listener;

    /**
     * 登陆Token
     */
    private String token;
    /**
     * Data passed to the constructor. Its token is passed to the captcha, register, login and bind
     * requests.
     */
    private Datas datas;

    /**
     * The order matters: the layout must be inflated before initViews looks up views, and
     * initViews must run before bindListeners and initState, which dereference those fields. The
     * popup is shown at the end of the constructor, so callers do not show it themselves. A
     * listener set after construction is still in place for login and bind results, because those
     * only arrive after user actions.
     */
    public LoginPopup(Context context, View parent, Datas datas, boolean registerMode) {
        this.context = context;
        this.registerMode = registerMode;
        this.datas = datas;
        token = datas.getToken();
        this.contentView = View.inflate(context, R.layout.activity_login, null);
        this.initViews();
        this.bindListeners();
        this.initState();
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(contentView);
        // 0x80000000 is ARGB black at half alpha, which dims the screen behind the full-size
        // popup. A background drawable is also what lets PopupWindow react to outside touches on
        // older platform versions.
        this.setBackgroundDrawable(new ColorDrawable(0x80000000));
        // Shown against the parent's window with left gravity and a 10-pixel offset on each axis.
        // Because width and height are MATCH_PARENT, it still covers the screen.
        this.showAtLocation(parent, Gravity.LEFT, 10, 10);
        this.update();
    }

    @Override
    public void setTouchInterceptor(View.OnTouchListener touch) {
        super.setTouchInterceptor(touch);
    }

    /**
     * Looks up every view in the inflated layout and sets up the account-type spinner. Any later
     * method that touches these fields depends on this running first.
     */
    private void initViews() {
        this.loginLayout = contentView.findViewById(R.id.rl_login_view);
        this.loginBgImage = contentView.findViewById(R.id.iv_login_bg);
        // 登陆
        this.usernameInput = contentView.findViewById(R.id.et_username);
        this.passwordInput = contentView.findViewById(R.id.et_password);
        this.passwordCheckBox = contentView.findViewById(R.id.ck_pass);
        this.errorText = contentView.findViewById(R.id.tv_error);
        this.loginButton = contentView.findViewById(R.id.btn_login);
        this.registerButton = contentView.findViewById(R.id.btn_register);
        this.loginForm = contentView.findViewById(R.id.ll_login);
        this.versionText = contentView.findViewById(R.id.tv_version);
        this.forgetButton = contentView.findViewById(R.id.btn_forget);
        // 注册
        this.verifyImage = contentView.findViewById(R.id.iv_verify);
        this.verifyCodeInput = contentView.findViewById(R.id.et_verify);
        this.confirmButton = contentView.findViewById(R.id.btn_confirm);
        this.registerForm = contentView.findViewById(R.id.ll_register);
        this.cancelButton = contentView.findViewById(R.id.btn_cancel);
        this.aliasInput = contentView.findViewById(R.id.et_alias);
        this.answerInput = contentView.findViewById(R.id.et_answer);
        this.accountTypeSpinner = contentView.findViewById(R.id.spinner2);
        this.quickRegisterButton = contentView.findViewById(R.id.btn_quick_register);
        // This field is declared further down in the class, next to requestVerifyCode, but it is
        // assigned here like the other views.
        this.registerHintText = contentView.findViewById(R.id.tv_register_hint);
        // 设置下拉列表
        List<String> accountTypeList = new ArrayList<String>();
        accountTypeList.add(TVApplication.getAppResources().getString(R.string.phone));
        accountTypeList.add(TVApplication.getAppResources().getString(R.string.e_mail));
        accountTypeAdapter = new ArrayAdapter<String>(context, R.layout.layout_spinner_itme, accountTypeList);
        accountTypeAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);
        accountTypeSpinner.setAdapter(accountTypeAdapter);
        // Index 1 is the e_mail entry. The hint and input type set on the next lines match it, so
        // the answer field is ready for an email before any selection event arrives.
        accountTypeSpinner.setSelection(1, true);
        answerInput.setHint(TVApplication.getAppResources().getString(R.string.e_mail));
        answerInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // 选中监听
        accountTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The choice is made by comparing the item's label with the resource strings, not
                // by position. For example, picking the phone label sets accountType to "1" and
                // switches the answer field to a phone keypad.
                String selectItem = (String) parent.getAdapter().getItem(position);
                LogUtil.info("-----------" + selectItem);
                if (selectItem.equals(TVApplication.getAppResources().getString(R.string.phone))) {
                    accountType = "1";
                    answerInput.setHint(TVApplication.getAppResources().getString(R.string.phone));
                    answerInput.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if (selectItem.equals(TVApplication.getAppResources().getString(R.string.e_mail))) {
                    accountType = "2";
                    answerInput.setHint(TVApplication.getAppResources().getString(R.string.e_mail));
                    answerInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 成功信息显示
        this.successLayout = contentView.findViewById(R.id.ll_success);
        this.usernameText = contentView.findViewById(R.id.tv_username);
        this.passwordText = contentView.findViewById(R.id.tv_password);
        this.pkidText = contentView.findViewById(R.id.tv_pkid);
        this.pkNumberText = contentView.findViewById(R.id.tv_pk_number);
        this.toLoginButton = contentView.findViewById(R.id.btn_to_login);
        this.aliasText = contentView.findViewById(R.id.tv_alias);
        // 套餐
        this.setmealLayout = contentView.findViewById(R.id.ll_setmeal);
        this.pkNumberLayout = contentView.findViewById(R.id.ll_pk_number);
        this.aliasLayout = contentView.findViewById(R.id.ll_alias);

        initDefaults();
    }

    private void initDefaults() {
    }

    /**
     * 事件绑定
     */
    private void bindListeners() {
        // One listener object (this popup) handles every button, and onClick dispatches on the
        // view id.
        this.passwordCheckBox.setOnCheckedChangeListener(this);
        this.loginButton.setOnClickListener(this);
        this.registerButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
        this.verifyImage.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.toLoginButton.setOnClickListener(this);
        // Makes the captcha image reachable with key navigation, so it can be clicked to load a
        // new code.
        this.verifyImage.setFocusable(true);
        this.forgetButton.setOnClickListener(this);
        this.quickRegisterButton.setOnClickListener(this);
    }

    /**
     * Reads the device code, warns when there is no network, shows the form chosen by
     * registerMode, and pre-fills the saved credentials. In register mode it also starts a captcha
     * request at once.
     */
    private void initState() {

        LogUtil.info("------------");
        deviceCode = FavoriteStore.loadConfig();
        if (!NetworkUtils.isNetworkConnected()) {
            // The offline warning is only shown; construction continues and the requests below are
            // still attempted.
            showError(TVApplication.getAppResources().getString(R.string.network_error_tips));
        }

        // 显示对应Form
        if (registerMode) {
            registerForm.setVisibility(View.VISIBLE);
            // messageHandler is a field initializer, so it already exists when this runs inside
            // the constructor and can receive the captcha result.
            requestVerifyCode(datas.getToken());
            // 设置忘记密码失去焦点，防止按DOWN键到该按钮上
            forgetButton.setFocusable(false);
        } else {
            loginForm.setVisibility(View.VISIBLE);
            forgetButton.setFocusable(true);
        }

        // The login field is filled from the saved userID, not the alias. The to-login button
        // instead prefers the alias.
        User user = FavoriteStore.loadUser();
        String username = user.getUserID();
        String password = user.getPassword();
        LogUtil.info("username:" + username);
        usernameInput.setText(username);
        passwordInput.setText(password);
    }

    /**
     * Reports a 2000 login result. Like the other notify helpers, it does nothing when no listener
     * is set.
     */
    private void notifySuccess() {
        if (listener != null)
            listener.onLoginSuccess();
    }

    private void notifyAccountRequired(Parent parent) {
        if (listener != null)
            listener.onAccountRequired(parent);
    }

    private void notifyBindCancelled() {
        if (listener != null)
            listener.onBindCancelled();
    }

    private void notifyForget() {
        if (listener != null)
            listener.onForgetPassword();
    }

    /**
     * 显示异常信息
     */
    private void showError(String message) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_verify:
                errorText.setVisibility(View.GONE);
                // Clicking the captcha image fetches a fresh image with the constructor token and
                // moves focus to the code field.
                requestVerifyCode(token);
                verifyCodeInput.setFocusable(true);
                verifyCodeInput.setFocusableInTouchMode(true);
                verifyCodeInput.requestFocus();
                break;
            case R.id.btn_confirm:
                errorText.setVisibility(View.GONE);
                String verifyCode = verifyCodeInput.getText().toString();
                String alias = aliasInput.getText().toString();
                String answer = answerInput.getText().toString();
                // In quick registration the alias and answer fields are hidden, so nothing is
                // validated, and the alias is sent as null. The answer's current text, even if
                // empty, is still passed on.
                if (quickRegister) {
                    register(datas.getToken(), verifyCode, deviceCode, null, accountType, answer);
                } else {
                    // validateRegister shows its own message, so a failed check just leaves the
                    // form as it is.
                    if (validateRegister(alias, accountType, answer)) {
                        register(datas.getToken(), verifyCode, deviceCode, alias, accountType, answer);
                    }
                }
                break;
            case R.id.btn_cancel:
                errorText.setVisibility(View.GONE);
                // Returns to the login form and makes the credential fields focusable again, while
                // removing the captcha field from focus order.
                loginForm.setVisibility(View.VISIBLE);
                registerForm.setVisibility(View.GONE);
                usernameInput.setFocusable(true);
                usernameInput.setFocusableInTouchMode(true);
                usernameInput.requestFocus();
                forgetButton.setFocusable(true);
                passwordInput.setFocusable(true);
                passwordInput.setFocusableInTouchMode(true);
                verifyCodeInput.setFocusable(false);
                break;
            case R.id.btn_login:
                errorText.setVisibility(View.GONE);
                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();
                // validateLogin reports an empty username or password itself; only filled-in
                // credentials reach the network.
                if (validateLogin(username, password)) {
                    login(username, password);
                }
                break;
            case R.id.btn_forget:
                errorText.setVisibility(View.GONE);
                notifyForget();
                break;
            // 切换到注册界面
            case R.id.btn_register:
                // Full registration shows the alias, answer and account-type controls and loads a
                // new captcha each time the form is opened.
                quickRegister = false;
                errorText.setVisibility(View.GONE);
                loginForm.setVisibility(View.GONE);
                registerForm.setVisibility(View.VISIBLE);
                aliasInput.setVisibility(View.VISIBLE);
                answerInput.setVisibility(View.VISIBLE);
                accountTypeSpinner.setVisibility(View.VISIBLE);
                registerHintText.setText(TVApplication.getAppResources().getString(R.string.register_annotation));
                aliasInput.setFocusable(true);
                aliasInput.setFocusableInTouchMode(true);
                aliasInput.requestFocus();
                verifyCodeInput.setFocusable(true);
                verifyCodeInput.setFocusableInTouchMode(true);
                usernameInput.setFocusable(false);
                passwordInput.setFocusable(false);
                requestVerifyCode(datas.getToken());
                break;
            case R.id.btn_quick_register:
                // Quick registration hides the alias, answer and spinner and shows a different
                // hint. Like full registration, it loads a new captcha.
                quickRegister = true;
                errorText.setVisibility(View.GONE);
                loginForm.setVisibility(View.GONE);
                registerForm.setVisibility(View.VISIBLE);
                aliasInput.setVisibility(View.GONE);
                answerInput.setVisibility(View.GONE);
                accountTypeSpinner.setVisibility(View.GONE);
                registerHintText.setText(TVApplication.getAppResources().getString(R.string.quick_register_hint));
                verifyCodeInput.setFocusable(true);
                verifyCodeInput.requestFocus();
                verifyCodeInput.setFocusableInTouchMode(true);
                usernameInput.setFocusable(false);
                passwordInput.setFocusable(false);
                requestVerifyCode(datas.getToken());
                break;
            case R.id.btn_to_login:
                errorText.setVisibility(View.GONE);
                // Logs in with what onRegisterResult just saved. The alias is preferred when it is
                // not null, so after a quick registration (null alias) the generated userID is
                // used.
                User user = FavoriteStore.loadUser();
                String savedUsername = user.getAlias();
                if (savedUsername == null) {
                    savedUsername = user.getUserID();
                }
                String savedPassword = user.getPassword();
                if (validateLogin(savedUsername, savedPassword)) {
                    login(savedUsername, savedPassword);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (username != null && !username.equals("")) {
            if (password != null && password.equals("")) {
            }
        }
    }

    /**
     * 登陆用户名密码验证
     */
    private boolean validateLogin(String username, String userpass) {
        boolean result = false;
        if (username != null && !username.equals("")) {
            if (userpass != null && !userpass.equals("")) {
                result = true;
            } else {
                showError(TVApplication.getAppResources().getString(R.string.passwrod_no_null));
                result = false;
            }
        } else {
            showError(TVApplication.getAppResources().getString(R.string.user_name_no_null));
            result = false;
        }
        return result;
    }

    /**
     * 注册信息验证
     */
    private boolean validateRegister(String alias, String accountType, String answer) {
        boolean result = false;
        if (alias != null && !alias.equals("")) {
            // 別名长度
            if (alias.length() < 5 || alias.length() > 32) {
                showError(TVApplication.getAppResources().getString(R.string.alias_length_hint));
                return result;
            }
            if (accountType != null && !accountType.equals("")) {
                if (answer != null && !answer.equals("")) {
                    if (accountType == "2") {
                        if (!Validator.isEmail(answer)) {
                            showError(TVApplication.getAppResources().getString(R.string.e_mail_hint));
                            return result;
                        }
                    } else {
                        // This branch checks only the length, 7 to 15 characters. For example,
                        // "1234567" passes and "123456" fails; the characters themselves are not
                        // checked here.
                        if (answer.length() < 7 || answer.length() > 15) {
                            showError(TVApplication.getAppResources().getString(R.string.phone_length_hint));
                            return result;
                        }
                    }
                    result = true;
                } else {
                    showError(TVApplication.getAppResources().getString(R.string.problem_no_null));
                    result = false;
                }
            } else {
                showError(TVApplication.getAppResources().getString(R.string.problem_no_null));
                result = false;
            }
        } else {
            showError(TVApplication.getAppResources().getString(R.string.alias_no_null));
            result = false;
        }
        return result;
    }

    /**
     * Replaces any earlier listener; passing null turns notifications off.
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * onLoginSuccess follows a 2000 login result. onAccountRequired receives the Parent of a 6002
     * result. onBindCancelled follows the bind dialog's negative button, and onForgetPassword
     * follows the forget button.
     */
    public interface LoginListener {
        public void onLoginSuccess();

        public void onAccountRequired(Parent parent);

        public void onBindCancelled();

        public void onForgetPassword();
    }

    /**
     * 验证码图片请求
     */
    private void requestVerifyCode(final String token) {

        final MaterialDialog mProgDialog = DialogUtils.createBaseDialog(context)
                .content(R.string.please_wait)
                .progress(true, 0).build();
        mProgDialog.show();

        // execute is called without arguments, so params is empty; the token comes from the
        // captured final parameter.
        new AsyncTask<Object, Void, String>() {

            @Override
            protected String doInBackground(Object... params) {
                return fetchVerifyImage(params);
            }

            @Override
            protected void onPostExecute(String result) {
                showVerifyImage(result);
            }


            protected String fetchVerifyImage(Object... params) {

                String strPath = null;
                byte[] imageBytes;

                VerifyService verifyService = new VerifyService();
                try {
                    imageBytes = verifyService.requestVerifyCode(token);
                    LogUtil.info("str:" + imageBytes);

                    // The bytes are stored through FavoriteStore. The path built below, in the
                    // disk cache directory under the name verify.png, is what the handler later
                    // decodes.
                    FavoriteStore.saveVerifyImage(imageBytes);
                    strPath = CacheUtils.getDiskCacheDir(TVApplication
                            .getInstance(), true)
                            + File.separator + "verify.png";
                    LogUtil.info(strPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Null when any exception was thrown, and that null is passed through to the
                // handler unchanged.
                return strPath;
            }


            // Runs on the main thread because onPostExecute calls it. It only dismisses the
            // progress dialog and forwards the path; the image is shown by the handler.
            protected void showVerifyImage(String result) {
                super.onPostExecute(result);

                mProgDialog.dismiss();

                Message message = new Message();
                // 显示验证码图片
                message.what = 10004;
                message.obj = result;

                messageHandler.sendMessage(message);
            }
        }.execute();
    }

    /**
     * Assigned in initViews. Its text switches between the full and the quick registration hint.
     */
    private TextView registerHintText;

    /**
     * 注册
     */
    private void register(final String token, final String verifyCode, final String deviceCode, final String alias,
                          final String accountType, final String answer) {

        final MaterialDialog mProgDialog = DialogUtils.createBaseDialog(context)
                .content(R.string.please_wait)
                .progress(true, 0).build();
        mProgDialog.show();

        new AsyncTask<Object, Void, Datas>() {

            @Override
            protected Datas doInBackground(Object... params) {
                return doRegister(params);
            }

            @Override
            protected void onPostExecute(Datas result) {
                onRegisterResult(result);
            }

            protected Datas doRegister(Object... params) {

                Datas datas = null;
                RegisterApi registerApi = new RegisterApi();
                try {
                    // A null alias here means quick registration, and the server returns the
                    // generated userID and password.
                    datas = registerApi.register(token, verifyCode, deviceCode, alias, accountType, answer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return datas;
            }

            // A null data code means success. In that case the user is saved and the success panel
            // shown; any other code is mapped to a message.
            protected void onRegisterResult(Datas datas) {
                super.onPostExecute(datas);
                //进度条GONE
                mProgDialog.dismiss();
                // A null result comes from an exception in doRegister. It leaves the form
                // unchanged and shows the network error.
                if (datas != null) {
                    LogUtil.info(datas.getDataCode());
                    if (datas.getDataCode() == null) {
                        User user = datas.getUser();
                        LogUtil.info(user.getUserID());
                        // A fresh User is saved with the server's userID and password but the
                        // alias argument from the form, which is null after quick registration.
                        User fUser = new User();
                        fUser.setUserID(user.getUserID());
                        fUser.setPassword(user.getPassword());
                        LogUtil.info(alias);
                        fUser.setAlias(alias);
                        FavoriteStore.saveUser(fUser);

                        // The registration form is replaced by the success panel, which shows the
                        // values the server returned.
                        registerForm.setVisibility(View.GONE);
                        successLayout.setVisibility(View.VISIBLE);
                        usernameText.setText(user.getUserID());
                        passwordText.setText(user.getPassword());
                        // The alias row is hidden when the server returned no alias; setting its
                        // text below is then harmless.
                        if (user.getAlias() == null) {
                            aliasLayout.setVisibility(View.GONE);
                        }
                        aliasText.setText(user.getAlias());
                        List<Bindpklist> bindpklists = user.getBindpklist();
                        // Only the first entry of the package list is shown. Its rows are hidden
                        // when that entry has no pkid. The pknum value is followed by the
                        // days_remaining string, so a pknum of 30 is displayed as 30 followed by
                        // that suffix.
                        if (bindpklists != null && bindpklists.size() != 0) {
                            if (bindpklists.get(0).getPkid() == null) {
                                setmealLayout.setVisibility(View.GONE);
                                pkNumberLayout.setVisibility(View.GONE);
                            }
                            pkidText.setText(bindpklists.get(0).getPkid());
                            pkNumberText.setText(bindpklists.get(0).getPknum() + TVApplication.getInstance().getResources().getString(R.string.days_remaining));
                        }
                        // Focus moves to the to-login button, so one key press continues straight
                        // into login.
                        toLoginButton.requestFocus();
                    } else {
                        // Codes not listed in this chain show no message, and the form stays as it
                        // is.
                        if (datas.getDataCode().equals("1107")) {
                            // A "_CURRENT_" message means this device already registered. Any
                            // other message is inserted into the text as the name of the existing
                            // registrant.
                            if ("_CURRENT_".equals(datas.getMsg())) {
                                showError("该设备已经被本机注册了，请联系销售商找回账号密码");
                            } else {
                                showError("该设备已经被‘" + datas.getMsg() + "’注册了，请联系销售商");
                            }

                        } else if (datas.getDataCode().equals("1101")) {
                            showError("操作权限错误");
                        } else if (datas.getDataCode().equals("1102")) {
                            showError("通信令牌错误");
                        } else if (datas.getDataCode().equals("1103")) {
                            showError("验证码错误");
                            // The old captcha was rejected, so a new image is loaded with the same
                            // token.
                            requestVerifyCode(token);
                        } else if (datas.getDataCode().equals("1104")) {
                            showError("MAC校验失败");
                        } else if (datas.getDataCode().equals("1105")) {
                            showError("获取批次信息错误");
                        } else if (datas.getDataCode().equals("1106")) {
                            showError("当前设备无注册权限");
                        } else if (datas.getDataCode().equals("1108")) {
                            showError(TVApplication.getAppResources().getString(R.string.alias_length_hint));
                        } else if (datas.getDataCode().equals("1109")) {
                            showError("别名已经被使用");
                        }
                    }
                } else {
                    showError(TVApplication.getAppResources().getString(R.string.network_error_tips));
                }
            }
        }.execute();
    }

    /**
     * Unlike the other requests, login shows no progress dialog. The request carries the
     * constructor token, the credentials and the device code.
     */
    private void login(final String username, final String password) {

        new AsyncTask<Object, Void, Parent>() {

            @Override
            protected Parent doInBackground(Object... params) {
                return doLogin(params);
            }

            @Override
            protected void onPostExecute(Parent parent) {
                handleLoginResult(parent);
            }


            protected Parent doLogin(Object... params) {
                LogUtil.info("username:" + username);

                Parent p = null;
                LoginApi loginApi = new LoginApi();
                try {
                    // A thrown exception leaves p null, and handleLoginResult then shows
                    // login_failed.
                    p = loginApi.login(datas.getToken(), username, password, deviceCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return p;

            }


            // Result code 4060 opens the bind dialog with the response's data code. Code 2000
            // saves the credentials and notifies success. Any other code is mapped by data code:
            // 6002 goes to onAccountRequired, an unlisted code is shown as raw text, and a null
            // data code shows nothing.
            protected void handleLoginResult(Parent p) {
                super.onPostExecute(p);
                if (p != null) {
                    LogUtil.info(p.getCode());
                    if (p.getCode() == 4060) {
                        showBindDialog(p.getDataCode(), username, password);
                    } else {
                        if (p.getCode() == 2000) {
                            showError(TVApplication.getAppResources().getString(R.string.login_success));
                            // 保存用户信息
                            User u = new User();
                            // The saved user has no alias, so later pre-filling and to-login use
                            // this username.
                            u.setUserID(username);
                            u.setPassword(password);
                            FavoriteStore.saveUser(u);
                            notifySuccess();
                        } else {
                            if (p.getDataCode() != null) {
                                if (p.getDataCode().equals("6001")) {
                                    showError("用户已被注册了");
                                } else if (p.getDataCode().equals("6001")) {
                                    showError("操作权限错误");
                                } else if (p.getDataCode().equals("6002")) {
                                    notifyAccountRequired(p);
                                } else if (p.getDataCode().equals("6003")) {
                                    showError("MAC校验失败");
                                } else if (p.getDataCode().equals("6004")) {
                                    showError("当前用户无效");
                                } else if (p.getDataCode().equals("6005")) {
                                    showError("当前用户无效");
                                } else if (p.getDataCode().equals("6006")) {
                                    showError("用户密码错误");
                                } else if (p.getDataCode().equals("6007")) {
                                    showError("当前用户登陆数超出");
                                } else if (p.getDataCode().equals("6008")) {
                                    showError("当前用户没有绑定当前设备");
                                } else if (p.getDataCode().equals("6009")) {
                                    showError("当前设备与应用不匹配");
                                } else if (p.getDataCode().equals("6010")) {
                                    showError("当前设备无登陆权限");
                                } else if (p.getDataCode().equals("6011")) {
                                    showError("当前设备无效");
                                } else if (p.getDataCode().equals("6012")) {
                                    showError("设置存储数据错误");
                                } else if (p.getDataCode().equals("6013")) {
                                    showError("当前登陆应用与用户支持应用不匹配");
                                } else {
                                    showError(p.getDataCode());
                                }
                            }
                        }
                    }
                } else {
                    showError(TVApplication.getAppResources().getString(R.string.login_failed));
                }
            }
        }.execute();
    }

    /**
     * 显示绑定设备确认对话框
     */
    private void showBindDialog(final String dataCode, final String username, final String password) {
        DialogUtils.createTextDialog(context,
                context.getResources().getString(R.string.bind_device_hint))
                .title(R.string.system_notification)
                .positiveText(R.string.to_bind_device)
                .negativeText(R.string.cancel).positiveFocus(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        bindDevice(dataCode, username, password);
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                notifyBindCancelled();
            }
        }).show();
    }

    /**
     * 绑定设备
     */
    private void bindDevice(final String dataCode, final String username, final String password) {
        final MaterialDialog mProgDialog = DialogUtils.createBaseDialog(context)
                .content(R.string.please_wait)
                .progress(true, 0).build();
        mProgDialog.show();
        new AsyncTask<Object, Void, Datas>() {

            @Override
            protected Datas doInBackground(Object... params) {
                return doBind(params);
            }

            @Override
            protected void onPostExecute(Datas result) {
                onBindResult(result);
            }


            protected Datas doBind(Object... params) {

                // The comm_token preference is read here but not written in this class.
                // PrefsUtil's default applies when it is absent.
                String commToken = PrefsUtil.getString("comm_token", TVApplication.getInstance());
                Datas datas = null;

                BindDeviceApi bindDeviceApi = new BindDeviceApi();
                try {
                    // LoginPopup.this is needed because the local variable datas hides the outer
                    // field.
                    datas = bindDeviceApi.bindDevice(commToken, dataCode, deviceCode, LoginPopup.this.datas.getToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return datas;

            }


            protected void onBindResult(Datas result) {
                super.onPostExecute(result);
                mProgDialog.dismiss();

                // Putting the "0" literal first means a null data code counts as failure without a
                // NullPointerException.
                if (result != null
                        && "0".equals(result.getDataCode())) {
                    LogUtil.info("绑定成功!");
                    showError(TVApplication.getAppResources().getString(R.string.bind_device_success));
                    // After binding, the login is retried with the credentials of the login that
                    // asked for the bind.
                    if (validateLogin(username, password)) {
                        login(username, password);
                    }
                } else {
                    showError(TVApplication.getAppResources().getString(R.string.bind_device_failed));
                }
            }
        }.execute();
    }

    /**
     * Bound to the main looper, so its view updates run on the UI thread whatever thread posts to
     * it. It returns true for every message, including ones it ignores.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        // 显示验证码图片
                        case 10004:
                            String result = (String) msg.obj;
                            // The path is the one built in fetchVerifyImage and may be null when
                            // the download failed.
                            verifyImage.setImageBitmap(BitmapUtils.decodeBitmap(result));
                            // The old input is cleared so a code typed for the previous image is
                            // not sent with the new one.
                            verifyCodeInput.setText("");
                            break;

                    }
                    return true;
                }
            });
}
