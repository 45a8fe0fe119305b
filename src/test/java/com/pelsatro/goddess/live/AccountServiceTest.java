/*
 * Drives the main screen end to end against the tvstub server. Each test logs an account in and
 * launches the activity, then clicks, sends keys or advances the main looper. It then waits until
 * the screen, the saved preferences or the server's request log shows the expected result. Many
 * assertions read that log, whose lines are a path followed by a result code, so they depend on
 * its exact format. Helpers find dialogs, toasts and the VLC view by walking what Robolectric has
 * recorded as shown, and each click idles the main looper so posted work has run before the next
 * assertion.
 */
package com.pelsatro.goddess.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.AppTest;
import com.pelsatro.goddess.live.device.FavoriteStore;
import com.pelsatro.goddess.live.player.VlcVideoView;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.TVApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** Recharge, drawer settings and clear cache, heartbeat and push. */
public class AccountServiceTest extends AppTest {

    @Test
    public void rechargeCardFromDrawerAddsDaysAndUsedCardIsRefused() throws Exception {
        loggedIn("demouser", "123456");
        // The demo account starts at 60 days; the later 90 shows that the card added 30.
        waitFor("60 days", () -> text(R.id.tv_day).equals("60" + str(R.string.days_remaining)));

        // A five-digit card number is refused with its own toast. The dialog object is kept for
        // the next attempts.
        Dialog dialog = recharge("12345", "A1B2C3D4");
        assertTrue(toasted(R.string.card_number_error));
        // The right number with a four-character password is refused with a different toast, and
        // the dialog stays open.
        fill(dialog, "1000000001", "A1B2");
        assertTrue(toasted(R.string.card_number_password_error));
        assertTrue(dialog.isShowing());

        fill(dialog, "1000000001", "A1B2C3D4");
        assertFalse(dialog.isShowing());
        waitFor("recharged", () -> toasted(R.string.recharged_succeed));
        waitFor("90 days", () -> text(R.id.tv_day).equals("90" + str(R.string.days_remaining)));
        assertTrue(server.cardUsed("1000000001"));
        // the reloaded user data fetches the groups again (they replace the old ones) and plays on
        waitFor("groups reloaded", () -> server.requestLog().stream().filter(l -> l.contains("GetEpg 2000")).count() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Enter on the playing screen fills the column list. Five entries means the reloaded
        // groups replaced the old ones instead of being added to them.
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(5, ((ListView) activity.findViewById(R.id.lv_column)).getAdapter().getCount());

        // This card is already used on the server, so the request is answered 4030/1404. Neither
        // the stored day count nor the shown one changes.
        recharge("1000000005", "S1T2U3V4");
        waitFor("used card refused", () -> server.requestLog().contains("/v100/User/Recharge 4030/1404 (card already used)"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, server.account("demouser").days());
        assertEquals("90" + str(R.string.days_remaining), text(R.id.tv_day));
    }

    @Test
    public void expiredAccountOpensRechargeDialogAndGreysDrawer() throws Exception {
        loggedIn("expireduser", "123456");
        // The dialog is recognised by its card-number field, because an expired account opens the
        // recharge form with no click.
        waitFor("recharge dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_card_number) != null);
        int gray = activity.getResources().getColor(R.color.gray_dark);
        assertEquals(gray, ((TextView) activity.findViewById(R.id.tv_eco_title)).getCurrentTextColor());
        assertEquals(gray, ((TextView) activity.findViewById(R.id.tv_clean_status)).getCurrentTextColor());
        assertTrue(server.requestLog().contains("/v100/User/GetUserDatas 4030/1303 (no days left)"));
    }

    @Test
    public void drawerSettingsFlipAndDecoderSwitchesPlayer() throws Exception {
        loggedIn("demouser", "123456");
        waitFor("channel loading", () -> shown(R.id.iv_progress));
        // Status labels are the open or close string in brackets, so they are compared as whole
        // strings.
        String on = "(" + str(R.string.eco_mode_open) + ")", off = "(" + str(R.string.eco_mode_close) + ")";

        assertEquals(on, text(R.id.tv_eco_status));
        click(R.id.ll_eco_mode);
        assertEquals(off, text(R.id.tv_eco_status));
        // These boolean preferences hold true while a feature is off: energy after eco mode is
        // switched off, time_show while the clock is hidden.
        assertTrue(pref("energy"));

        assertTrue(shown(R.id.tv_datatime));
        click(R.id.ll_time_view);
        assertEquals(off, text(R.id.tv_time_status));
        assertTrue(!shown(R.id.tv_datatime) && pref("time_show"));
        // A second click flips both the label and the preference back.
        click(R.id.ll_time_view);
        assertEquals(on, text(R.id.tv_time_status));
        assertTrue(shown(R.id.tv_datatime) && !pref("time_show"));

        assertTrue(shown(R.id.tv_top_kb));
        click(R.id.ll_kb_view);
        assertEquals(off, text(R.id.tv_kb_status));
        assertTrue(!shown(R.id.tv_top_kb) && pref("speed_open_close"));

        click(R.id.ll_load_view);
        assertEquals(off, text(R.id.tv_load_status));
        // Switching loading off hides both the progress image and the centre speed text at once.
        assertTrue(pref("load_open_close") && !shown(R.id.iv_progress) && !shown(R.id.tv_center_kb));

        // Decode 1 is the hardware decoder, shown as hw_dec. Confirming the switch stores 3, shown
        // as software_vlc, and then opens a keep_decode dialog.
        assertEquals(1, PrefsUtil.getInt("decode", TVApplication.getInstance()));
        click(R.id.ll_decode);
        dialogWith(str(R.string.are_you_sure)).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(3, PrefsUtil.getInt("decode", TVApplication.getInstance()));
        assertNotNull(dialogWith(str(R.string.keep_decode)));
        assertEquals("(" + str(R.string.software_vlc) + ")", text(R.id.tv_decode_status));
        waitFor("VLC plays", () -> vlc() != null && vlc().isPlaying());
        AudioManager audio = (AudioManager) TVApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // The listener VLC registered is taken from the last focus request, so the test can call
        // it directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call comes in

        click(R.id.ll_decode);
        dialogWith(str(R.string.are_you_sure)).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, PrefsUtil.getInt("decode", TVApplication.getInstance()));
        // Switching back must abandon exactly the listener VLC requested focus with, even after a
        // transient loss.
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener()); // VLC gave the sound back
        assertEquals("(" + str(R.string.hw_dec) + ")", text(R.id.tv_decode_status));
        // Hardware playback uses videoView, while the VLC container stays hidden.
        assertTrue(shown(R.id.videoView) && !shown(R.id.videoViewlayout));
    }

    @Test
    public void clearCacheClearsAndExits() throws Exception {
        loggedIn("demouser", "123456");
        waitFor("logged in", () -> text(R.id.tv_day).startsWith("60"));
        click(R.id.ll_clean_view);
        // Two dialogs open in order: a confirmation, then a progress dialog titled clean_cache
        // that closes when clearing ends. The runner intercepts System.exit, so the test can still
        // read the store afterwards.
        MaterialDialog ask = dialogTitled(str(R.string.clean_cache_hint));
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog waiting = dialogTitled(str(R.string.clean_cache));
        assertTrue(waiting.isShowing());
        waitFor("cache cleared, exit", () -> !waiting.isShowing());
        assertNull(FavoriteStore.loadUser().getUserID());
        assertNull(FavoriteStore.loadConfig());
    }

    @Test
    public void macErrorDialogClearsLocalData() throws Exception {
        FavoriteStore.saveConfig(""); // an empty saved MAC: MacAddressProvider hands on ""
        File leftOver = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Apk.apk"); // an old update
        assertTrue(leftOver.createNewFile());
        launch();
        grant();
        waitFor("MAC error", () -> dialogWith(str(R.string.mac_error_hint)) != null);
        dialogWith(str(R.string.mac_error_hint)).getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog waiting = dialogTitled(str(R.string.clean_cache));
        waitFor("local data cleared, exit", () -> !waiting.isShowing());
        // The leftover file in the files directory goes with the same clearing. No version check
        // was ever sent.
        assertFalse(leftOver.exists());
        assertFalse(server.requestLog().stream().anyMatch(l -> l.contains("VersionCheck")));
    }

    @Test
    public void heartbeatRepeatsPushShowsAndOfflineAsksToLogInAgain() throws Exception {
        server.dropVersionList(); // a push reply may carry no version list
        // Queued before login. Types 0, 2 and 3 show as dialogs and type 1 as the marquee text;
        // the push with a null target is still shown to this account.
        server.queuePush("10000001", 0, "通知零");
        server.queuePush("10000001", 1, "跑马灯消息");
        server.queuePush(null, 2, "通知二");
        server.queuePush("10000001", 3, "通知三");
        loggedIn("demouser", "123456");
        // keeps counts exact log lines, so one 2000/0 line means the first heartbeat has been
        // answered.
        waitFor("heartbeat", () -> keeps("2000/0") == 1);
        waitFor("push", () -> dialogWith("通知零") != null && dialogWith("通知二") != null
                && dialogWith("通知三") != null);
        assertTrue(shown(R.id.tv_upmessage));
        assertEquals("跑马灯消息", text(R.id.tv_upmessage));
        assertNull(dialogWith(str(R.string.offline_hint)));

        // Advancing the main looper's clock by 120 s lets the next heartbeat fall due; after it,
        // the marquee is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        waitFor("second heartbeat", () -> keeps("2000/0") == 2);
        assertFalse(shown(R.id.tv_upmessage));
        server.failNext("/v100/core/keep"); // a heartbeat the server fails passes without an error
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // The failed heartbeat is logged with the bare code 500.
        waitFor("failed heartbeat", () -> keeps("500") == 1);

        // With the sessions expired, the next heartbeat brings the offline dialog with again-login
        // and exit buttons, while the error text stays hidden.
        server.expireSessions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        waitFor("offline", () -> dialogWith(str(R.string.offline_hint)) != null);
        MaterialDialog offline = dialogWith(str(R.string.offline_hint));
        assertEquals(str(R.string.again_login), offline.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals(str(R.string.exit_app), offline.getActionButton(DialogAction.NEGATIVE).getText().toString());
        assertFalse(shown(R.id.tv_error));
    }

    @Test
    public void heartbeatRefusedOtherwiseStopsPlaybackAndShowsAccountInvalid() throws Exception {
        PrefsUtil.put("decode", 3, TVApplication.getInstance()); // VLC chosen on an earlier run
        loggedIn("demouser", "123456");
        waitFor("VLC plays", () -> vlc() != null && vlc().isPlaying());
        // The stand-in answers a signed heartbeat 2000 or 4011; with a feature that no longer
        // matches the session it answers 4030/1302, the "other code" branch.
        PrefsUtil.putString("feature", "stale", TVApplication.getInstance());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        waitFor("account invalid", () -> dialogWith("您的账号已失效，请联系销售商") != null);
        assertTrue(server.requestLog().contains("/v100/core/keep 4030/1302 (bad feature)"));
        // The refusal has stopped VLC before the dialog is answered.
        assertFalse(vlc().isPlaying());
        // 重新登录 logs in again and the channel plays again through the engine that was stopped.
        dialogWith("您的账号已失效，请联系销售商").getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("VLC plays again", () -> vlc() != null && vlc().isPlaying());
    }

    // ------------------------------------------------------------------ helpers

    private void loggedIn(String name, String password) {
        // The user is saved before launch, so the app logs in by itself and the login popup is
        // never used.
        saveUser(name, password);
        launch();
        grant();
    }

    private String str(int id) {
        return activity.getString(id);
    }

    private boolean pref(String key) {
        return PrefsUtil.getBoolean(key, TVApplication.getInstance());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, so callers can assert straight
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long keeps(String result) {
        // Counts keep lines whose result matches exactly: keeps("2000/0") matches only
        // "/v100/core/keep 2000/0", not a longer code.
        return server.requestLog().stream().filter(l -> l.equals("/v100/core/keep " + result)).count();
    }

    /** Opens the recharge dialog from the drawer and confirms the card typed in it. */
    private Dialog recharge(String number, String password) {
        click(R.id.ll_recharged);
        // The recharge dialog is taken as the latest dialog, so nothing else may open a dialog
        // between the click and this line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog, number, password);
        return dialog;
    }

    private void fill(Dialog dialog, String number, String password) {
        ((EditText) dialog.findViewById(R.id.et_card_number)).setText(number);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean toasted(int id) {
        // Scans every toast shown since the application started, so a match may come from an
        // earlier toast with the same text. Toasts without a custom view are skipped.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView tv = toast.getView() == null ? null : toast.getView().findViewById(R.id.tv_toast);
            if (tv != null && str(id).equals(tv.getText().toString())) return true;
        }
        return false;
    }

    /** The shown MaterialDialog whose text (DialogUtils.createTextDialog's tv_name, or content) is this. */
    private static MaterialDialog dialogWith(String text) {
        // getShownDialogs keeps dismissed dialogs too, hence the isShowing check. The first match
        // is returned, or null if there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing()) {
                View custom = ((MaterialDialog) d).getCustomView();
                // A custom-view dialog carries its text in tv_name; a plain one carries it in its
                // content view.
                TextView tv = custom == null ? ((MaterialDialog) d).getContentView() : custom.findViewById(R.id.tv_name);
                if (tv != null && text.equals(tv.getText().toString())) return (MaterialDialog) d;
            }
        }
        return null;
    }

    private static MaterialDialog dialogTitled(String title) {
        // Same scan as dialogWith, but matched on the title view.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing()
                    && title.equals(((MaterialDialog) d).getTitleView().getText().toString())) {
                return (MaterialDialog) d;
            }
        }
        return null;
    }

    private VlcVideoView vlc() {
        ViewGroup layout = activity.findViewById(R.id.videoViewlayout);
        // Returns null until a VlcVideoView has been added to the container, which is why callers
        // test for null before isPlaying.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof VlcVideoView) return (VlcVideoView) child;
        }
        return null;
    }
}
