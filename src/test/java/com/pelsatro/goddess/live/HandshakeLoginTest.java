/*
 * Tests for start-up before the channel screen: the version check, key agreement, key update and
 * config request, then either automatic login of a saved user or the login popup. The order of
 * calls is checked in the test server's request log, whose lines carry a path and a status. next()
 * finds the first line after an index that contains a fragment, so chained calls prove the order.
 * Each test changes the server or saved state before launch, then waits for the drawer's user name
 * or the popup. login() fills the popup's fields and clicks its button.
 */
package com.pelsatro.goddess.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.AppTest;
import com.pelsatro.goddess.live.device.FavoriteStore;
import com.pelsatro.goddess.live.login.LoginPopup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The handshake (version check, key agreement, key update, about-us, login or auto-login) and the login popup. */
public class HandshakeLoginTest extends AppTest {
    private static final String CONTACT = "客服微信: goddess_tv  电话: 400-800-1234"; // seed config LXWM

    @Test
    public void freshStartHandshakesThenShowsLoginPopup() throws Exception {
        launch();
        grant();
        waitFor("login popup", () -> popup() != null && popup().isShowing());
        assertTrue(popup() instanceof LoginPopup);
        assertEquals(CONTACT, text(R.id.tv_contact_us));
        List<String> log = server.requestLog();
        // The chain passes only if VersionCheck, then KeyAgree, then GetConfig appear in that
        // order. A missing step returns log.size(), which fails the final comparison.
        int check = next(log, -1, "VersionCheck 2000");
        assertTrue(log.toString(), next(log, next(log, check, "KeyAgree 2000"), "GetConfig 2000") < log.size());
    }

    @Test
    public void savedUserLogsInByItself() throws Exception {
        saveUser("10000001", "123456");
        launch();
        grant();
        waitFor("drawer shows the user", () -> "10000001".equals(text(R.id.tv_username)));
        assertTrue(server.requestLog().stream().anyMatch(l -> l.contains("Login 2000")));
        // Logging in registers this device's MAC as the account's first device.
        assertEquals(MAC, server.account("10000001").devices().get(0));
        assertNull(popup());
    }

    /** The about-us request failing does not stop the start: the saved user still logs in. */
    @Test
    public void aboutUsFailureStillLogsIn() throws Exception {
        // A null reply makes the config request fail, and the saved user must still log in.
        server.setReply("/v100/Core/GetConfig", null);
        saveUser("10000001", "123456");
        launch();
        grant();
        waitFor("drawer shows the user", () -> "10000001".equals(text(R.id.tv_username)));
    }

    @Test
    public void savedUserLoginFailedByServerOpensLoginPopup() throws Exception {
        saveUser("10000001", "123456");
        // Only the next login request fails, so the popup opens. The error view stays hidden
        // because the failure is not shown there.
        server.failNext("/v100/User/Login");
        launch();
        grant();
        waitFor("login popup", () -> popup() != null && popup().isShowing());
        assertFalse(shown(R.id.tv_error));
    }

    @Test
    public void newerKeyPairIsSavedAndHandshakeCompletes() throws Exception {
        // The server offers a newer key pair. The app must save the server's public key and then
        // run the handshake again.
        server.rotateKey();
        launch();
        grant();
        waitFor("new key saved", () -> server.publicKey().equals(FavoriteStore.loadRsaKey()));
        waitFor("login popup", () -> popup() != null && popup().isShowing());
        assertEquals(CONTACT, text(R.id.tv_contact_us));
        List<String> log = server.requestLog();
        // The expected sequence is a version check that asks for a key update, then RsaUpdate,
        // then a plain successful VersionCheck, followed by KeyAgree and GetConfig.
        int update = next(log, next(log, -1, "VersionCheck 2000 rsaUpdate"), "RsaUpdate 2000");
        int check = next(log, update, "VersionCheck");
        assertTrue(log.toString(), check < log.size() && log.get(check).endsWith("VersionCheck 2000")
                && next(log, next(log, check, "KeyAgree 2000"), "GetConfig 2000") < log.size());
    }

    @Test
    public void loginPopupChecksNameRejectsWrongPasswordAndLogsIn() throws Exception {
        launch();
        grant();
        waitFor("login popup", () -> popup() != null && popup().isShowing());
        PopupWindow popup = popup();
        TextView error = popup.getContentView().findViewById(R.id.tv_error);

        // An empty name is rejected before any request, with the local message.
        login(popup, "", "123456");
        assertEquals(activity.getString(R.string.user_name_no_null), error.getText().toString());

        login(popup, "10000001", "000000");
        // The server's error text is shown in the popup as it is, and the popup stays open.
        waitFor("wrong password", () -> "用户密码错误".equals(error.getText().toString()));
        assertTrue(popup.isShowing());

        login(popup, "10000001", "123456");
        waitFor("popup closed", () -> !popup.isShowing());
        assertEquals(activity.getString(R.string.login_success), error.getText().toString());
        // A successful popup login saves the user's id and password for the next start.
        assertEquals("10000001", FavoriteStore.loadUser().getUserID());
        assertEquals("123456", FavoriteStore.loadUser().getPassword());
    }

    /** Index of the first server log line after index from that holds what; log.size() if none. */
    private static int next(List<String> log, int from, String what) {
        // A from value of -1 starts the search at index 0.
        for (int i = from + 1; i < log.size(); i++) if (log.get(i).contains(what)) return i;
        return log.size();
    }

    private static PopupWindow popup() {
        // This is null until the app has shown a popup window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void login(PopupWindow popup, String name, String password) {
        ((TextView) popup.getContentView().findViewById(R.id.et_username)).setText(name);
        ((TextView) popup.getContentView().findViewById(R.id.et_password)).setText(password);
        popup.getContentView().findViewById(R.id.btn_login).performClick();
    }
}
