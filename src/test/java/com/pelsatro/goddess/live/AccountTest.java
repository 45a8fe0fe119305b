/*
 * Exercises the login popup, registration, device binding and password reset against the tvstub
 * server. Each test launches the main activity, grants what it asks and waits for the popup, whose
 * content view is the form the helpers type into and read from. The reset screen is built by
 * Robolectric from the intent the main activity started. Outcomes are checked three ways: text on
 * the form, the server's stored account and request log, and what FavoriteStore saved. Captchas
 * are read back from the server, and wrong() turns one into a code that never matches.
 */
package com.pelsatro.goddess.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.AppTest;
import com.pelsatro.goddess.live.activity.ForgetPassActivity;
import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.bean.User;
import com.pelsatro.goddess.live.device.FavoriteStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import tvstub.TvServer;

/** Register and quick register, device bind, forgot password. */
public class AccountTest extends AppTest {

    /** Register: captcha, alias length, wrong code (new image), success page, then "to login". */
    @Test
    public void registerShowsNewAccountAndLogsIn() throws Exception {
        View form = openPopup();
        form.findViewById(R.id.btn_register).performClick();
        waitCaptcha(form, 1);
        assertTrue(textClass(form, R.id.et_answer));   // the e-mail field takes text from the keyboard

        type(form, R.id.et_alias, "abcd");
        type(form, R.id.et_answer, "new@example.com");
        type(form, R.id.et_verify, server.lastCaptcha());
        form.findViewById(R.id.btn_confirm).performClick();
        // Four characters is refused by a local check, so the error is read straight after the
        // click with no wait.
        assertEquals(activity.getString(R.string.alias_length_hint), text(form, R.id.tv_error));

        type(form, R.id.et_alias, "newuser1");
        // A wrong code gets an error reply, after which the form fetches a new captcha and empties
        // the code field. waitCaptcha(form, 2) waits for that second image.
        type(form, R.id.et_verify, wrong(server.lastCaptcha()));
        form.findViewById(R.id.btn_confirm).performClick();
        waitFor("1103", () -> "验证码错误".equals(text(form, R.id.tv_error)));
        waitCaptcha(form, 2);
        assertEquals("", text(form, R.id.et_verify));

        type(form, R.id.et_verify, server.lastCaptcha());
        form.findViewById(R.id.btn_confirm).performClick();
        waitFor("success page", () -> form.findViewById(R.id.ll_success).getVisibility() == View.VISIBLE);
        TvServer.Account a = server.account("newuser1");
        assertNotNull(a);
        assertEquals(a.userId(), text(form, R.id.tv_username));
        // The success page shows the plain password, and hashing it must give the hash the server
        // stored.
        assertEquals(a.passwordHash(), sha256(text(form, R.id.tv_password)));
        assertEquals("newuser1", text(form, R.id.tv_alias));
        // tv_pkid shows 1. The day line is the account's days followed by days_remaining; an
        // account with 30 days would show "30" plus that string.
        assertEquals("1", text(form, R.id.tv_pkid));
        assertEquals(a.days() + activity.getString(R.string.days_remaining), text(form, R.id.tv_pk_number));

        form.findViewById(R.id.btn_to_login).performClick();
        waitFor("popup closed", () -> !popup().isShowing());
        // After the popup closes, the same form's error line carries the login-success text, and
        // the new account is saved as the user.
        assertEquals(activity.getString(R.string.login_success), text(form, R.id.tv_error));
        assertEquals("newuser1", FavoriteStore.loadUser().getUserID());
    }

    /** Quick register asks only the captcha and ends in a new account without alias. */
    @Test
    public void quickRegisterMakesAccount() throws Exception {
        View form = openPopup();
        form.findViewById(R.id.btn_quick_register).performClick();
        waitCaptcha(form, 1);
        // Quick register hides the alias field, and the success page hides its alias row.
        assertEquals(View.GONE, form.findViewById(R.id.et_alias).getVisibility());
        type(form, R.id.et_verify, server.lastCaptcha());
        form.findViewById(R.id.btn_confirm).performClick();
        waitFor("success page", () -> form.findViewById(R.id.ll_success).getVisibility() == View.VISIBLE);
        // The generated user name is read from the success page and looked up on the server.
        TvServer.Account a = server.account(text(form, R.id.tv_username));
        assertNotNull(a);
        assertEquals(View.GONE, form.findViewById(R.id.ll_alias).getVisibility());
        assertEquals(a.passwordHash(), sha256(text(form, R.id.tv_password)));

        form.findViewById(R.id.btn_to_login).performClick();
        waitFor("popup closed", () -> !popup().isShowing());
    }

    /** A typed account bound to another box asks to bind, then logs in with it; so does the auto-login. */
    @Test
    public void bindDeviceThenLogin() throws Exception {
        View form = openPopup();   // a new box: no saved user
        type(form, R.id.et_username, "bounduser");
        type(form, R.id.et_password, "123456");
        List<String> shownTexts = new ArrayList<>();   // the login that follows replaces the message at once
        ((TextView) form.findViewById(R.id.tv_error)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Every text set on tv_error is recorded, so the bind-success message counts even if
            // the following login overwrites it before waitFor looks.
            public void afterTextChanged(Editable s) { shownTexts.add(s.toString()); }
        });
        form.findViewById(R.id.btn_login).performClick();
        acceptBind();
        waitFor("bind success", () -> shownTexts.contains(activity.getString(R.string.bind_device_success)));
        // The bound account has 30 days. Seeing them on the main screen means the login after
        // binding loaded its user data.
        waitFor("user data", () -> ("30" + activity.getString(R.string.days_remaining)).equals(text(R.id.tv_day)));
        assertEquals("bounduser", text(R.id.tv_username));

        closeScreen();
        server.reset();            // bound elsewhere again; the user the popup saved logs in by itself
        launch();
        grant();
        acceptBind();
        // On auto-login the bind success shows as a toast, not on the popup form.
        waitFor("bind toast", () -> ShadowToast.getLatestToast() != null && activity.getString(R.string.bind_device_success)
                .equals(text(ShadowToast.getLatestToast().getView(), R.id.tv_toast)));
        // The bound devices are compared with the lower-cased MAC.
        assertTrue(server.account("bounduser").devices().contains(MAC.toLowerCase()));
        waitFor("login", () -> logins() == 1);
    }

    /** The drawer item opens the reset screen; its checks, a wrong code, then the reset and the login. */
    @Test
    public void forgotPasswordFromDrawer() throws Exception {
        saveUser("demouser", "123456");
        launch();
        grant();
        waitFor("login", () -> logins() == 1);
        // Menu opens the drawer. Its forget item starts ForgetPassActivity with the session's
        // Datas as the data extra.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.findViewById(R.id.ll_forget_view).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForgetPassActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(((Datas) started.getSerializableExtra("data")).getToken());
        // The started intent is built into a real activity, so the activity receives that extra.
        ForgetPassActivity reset = Robolectric.buildActivity(ForgetPassActivity.class, started).setup().get();
        View form = reset.getWindow().getDecorView();
        waitCaptcha(form, 1);

        // Each case leaves one field wrong and reads the message shown at once after confirm.
        check(reset, "", "demo@example.com", "newpass", R.string.alias_no_null);
        check(reset, "demo", "demo@example.com", "newpass", R.string.alias_length_hint);
        check(reset, "demouser", "", "newpass", R.string.problem_no_null);
        check(reset, "demouser", "demo.example.com", "newpass", R.string.e_mail_hint);
        check(reset, "demouser", "demo@example.com", "", R.string.passwrod_no_null);
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        check(reset, "demouser", "123456", "newpass", R.string.phone_length_hint);
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textClass(form, R.id.et_answer));

        type(form, R.id.et_alias, "demouser");
        type(form, R.id.et_answer, "demo@example.com");
        type(form, R.id.et_new_password, "newpass");
        type(form, R.id.et_verify, wrong(server.lastCaptcha()));
        form.findViewById(R.id.btn_confirm).performClick();
        waitFor("1603", () -> "验证码错误".equals(text(form, R.id.tv_error)));
        waitCaptcha(form, 2);

        type(form, R.id.et_verify, server.lastCaptcha());
        form.findViewById(R.id.btn_confirm).performClick();
        // A successful reset finishes the screen with result code 1, and both the server's hash
        // and the saved password change.
        waitFor("finished", reset::isFinishing);
        assertEquals(1, shadowOf(reset).getResultCode());
        assertEquals(sha256("newpass"), server.account("demouser").passwordHash());
        assertEquals("newpass", FavoriteStore.loadUser().getPassword());

        // Handing that result back to the main activity triggers a second successful login, now
        // with the new password.
        shadowOf(activity).receiveResult(started, 1, shadowOf(reset).getResultIntent());
        waitFor("login with the new password", () -> logins() == 2);
    }

    /** The popup's forget button opens the reset screen with the session and closes the popup. */
    @Test
    public void forgotPasswordFromPopup() throws Exception {
        View form = openPopup();
        form.findViewById(R.id.btn_forget).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForgetPassActivity.class.getName(), started.getComponent().getClassName());
        // The reset screen gets the same token as the main activity's session.
        assertEquals(activity.getDatas().getToken(), ((Datas) started.getSerializableExtra("data")).getToken());
        assertFalse(popup().isShowing());
    }

    /** A register request that fails tells the user so. */
    @Test
    public void registerRequestFailureShowsNetworkError() throws Exception {
        View form = openPopup();
        form.findViewById(R.id.btn_quick_register).performClick();
        waitCaptcha(form, 1);
        type(form, R.id.et_verify, server.lastCaptcha());
        // The null reply is set only after the captcha fetch has completed, so the failure hits
        // the register request alone.
        server.setReply("/v100/User/Reg", null);
        form.findViewById(R.id.btn_confirm).performClick();
        waitFor("network error", () -> activity.getString(R.string.network_error_tips).equals(text(form, R.id.tv_error)));
    }

    /** A bind the server refuses without a data code shows the failure. */
    @Test
    public void bindRefusedWithoutCodeShowsFailure() throws Exception {
        View form = openPopup();
        type(form, R.id.et_username, "bounduser");
        type(form, R.id.et_password, "123456");
        form.findViewById(R.id.btn_login).performClick();
        // Set after the login click, so the bind request that follows gets a refusal with no data
        // code.
        server.setReply("/v100/User/BindDevice", "{\"code\":4030,\"msg\":\"refused\"}");
        acceptBind();
        waitFor("bind failed", () -> activity.getString(R.string.bind_device_failed).equals(text(form, R.id.tv_error)));
    }

    /** The reset screen opened without the session shows the load error, also on confirm. */
    @Test
    public void forgotPasswordWithoutSessionShowsLoadError() {
        // Built with no intent, so there is no data extra. Even a valid form shows
        // data_load_failed on confirm, with no captcha wait.
        ForgetPassActivity reset = Robolectric.buildActivity(ForgetPassActivity.class).setup().get();
        View form = reset.getWindow().getDecorView();
        type(form, R.id.et_alias, "demouser");
        type(form, R.id.et_answer, "demo@example.com");
        type(form, R.id.et_new_password, "newpass");
        form.findViewById(R.id.btn_confirm).performClick();
        assertEquals(reset.getString(R.string.data_load_failed), text(form, R.id.tv_error));
    }

    // ------------------------------------------------------------------ helpers

    private static boolean textClass(View root, int id) {
        // Masks off the variation flags: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // passes, while TYPE_CLASS_NUMBER or TYPE_CLASS_PHONE fails.
        return (((EditText) root.findViewById(id)).getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT;
    }

    private View openPopup() throws Exception {
        launch();
        grant();
        // Checks for null first, because until a popup has been shown the application has none
        // recorded.
        waitFor("login popup", () -> popup() != null && popup().isShowing());
        return popup().getContentView();
    }

    /** Waits for the bind dialog that the 4060 login answer opens and accepts it. */
    private void acceptBind() throws Exception {
        waitFor("bind dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.bind_device_hint).equals(content((MaterialDialog) ShadowDialog.getLatestDialog())));
        // Also proves the dialog came from a login answered 4060.
        assertTrue(server.requestLog().stream().anyMatch(l -> l.startsWith("/v100/User/Login 4060")));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    private long logins() {
        // Counts only successful logins; 4060 answers that ask to bind are left out.
        return server.requestLog().stream().filter(l -> l.startsWith("/v100/User/Login 2000")).count();
    }

    private PopupWindow popup() {
        // Returns the latest popup the application recorded, or null before any.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void check(ForgetPassActivity reset, String alias, String answer, String pass, int message) {
        View form = reset.getWindow().getDecorView();
        type(form, R.id.et_alias, alias);
        type(form, R.id.et_answer, answer);
        type(form, R.id.et_new_password, pass);
        form.findViewById(R.id.btn_confirm).performClick();
        // No wait is made, so the message must already be set when confirm returns.
        assertEquals(reset.getString(message), text(form, R.id.tv_error));
    }

    /** Waits until the n-th captcha image of the test is shown (server's 120x44 PNG). */
    private void waitCaptcha(View form, int n) throws Exception {
        // The count uses >= so an earlier n still passes after more fetches. The image must be the
        // server's 120-pixel-wide bitmap, and a dialog must have been shown and since dismissed.
        waitFor("captcha " + n, () -> server.requestLog().stream().filter(l -> l.contains("GetVerify 200")).count() >= n
                && ((ImageView) form.findViewById(R.id.iv_verify)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) form.findViewById(R.id.iv_verify)).getDrawable()).getBitmap().getWidth() == 120
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String content(MaterialDialog d) {
        return text(d.getCustomView(), R.id.tv_name);
    }

    private static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String wrong(String code) {
        // Always differs from the code: "0000" becomes "1111", and anything else becomes "0000".
        return code.equals("0000") ? "1111" : "0000";
    }

    private static String sha256(String s) throws Exception {
        // BigInteger with signum 1 drops leading zero bytes, so %064x pads back to 64 hex digits;
        // a digest starting with byte 0x0a still prints as "0a…".
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))));
    }
}
