/*
 * Tests for the app update (the dialog, forced download, retry, a download without length, a cut
 * download and the install intent), for the local broadcasts the live screen handles, and for the
 * console buttons of ActivateActivity. Each test sets up the server before launch and checks the
 * request log, ShadowLog lines, toasts, dialogs and started activities. loginAndPlay is the shared
 * setup for the broadcast and console tests. The console press() helper waits until a button's
 * requests are counted and its outcome is logged.
 */
package com.pelsatro.goddess.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.AppTest;
import com.pelsatro.goddess.live.activity.ActivateActivity;
import com.pelsatro.goddess.live.bean.User;
import com.pelsatro.goddess.publics.view.IVideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

/** App update, broadcasts, the server console (ActivateActivity). */
public class UpdateConsoleTest extends AppTest {

    /** FileProvider keeps its roots in a static cache, but each test has its own files dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is private, so it is reached by reflection and cleared before each test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void updateDialogDownloadsWithProgressRetriesOnceAndStartsInstall() throws Exception {
        // A newer, non-forced version makes start-up show the update dialog instead of
        // downloading.
        server.setAppVersion(2, "2.0", false);
        launch();
        grant();
        waitFor("update dialog", () -> materialDialog() != null && materialDialog().isShowing());
        MaterialDialog dialog = materialDialog();
        assertEquals(activity.getString(R.string.update_check),
                ((TextView) dialog.getCustomView().findViewById(R.id.tv_name)).getText().toString());

        server.setOffline(true); // the server is down when the user presses "download": the download fails once
        try {
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            // The first download attempt must fail and be logged with the app's URL before the
            // server comes back.
            waitFor("failed download", () -> logged("UpdateChecker", "apk下载失败" + server.appUrl()));
        } finally {
            server.setOffline(false);
        }
        // An install intent after the failure shows that the download was retried and succeeded.
        Intent install = install();
        File apk = new File(activity.getFilesDir(), "Apk.apk");
        RoundCornerProgressBar bar = activity.findViewById(R.id.roundCornerProgressBar);
        // The bar's maximum is the saved file's length, and the progress is full at 100%.
        assertEquals(apk.length(), (long) bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress(), 0f);
        assertEquals(activity.getString(R.string.new_version) + "100%", text(R.id.tv_text));
        assertFalse(shown(R.id.rl_progressbar));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is passed to the installer through the FileProvider content URI with read
        // permission granted.
        assertEquals(Uri.parse("content://com.pelsatro.CHTHD.fileProvider/files/Apk.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(server.requestLog().contains("/download/goddess-2.0.apk 200 (" + apk.length() + " bytes)"));
        // While updating, start-up does not go on to key agreement.
        assertFalse(server.requestLog().toString().contains("KeyAgree"));
    }

    @Test
    public void downloadWithoutLengthIsSavedWhole() throws Exception {
        server.setAppVersion(2, "2.0", true);
        // The server sends the file without a length. The whole body must still be saved, matching
        // the byte count the server logged.
        server.setDownload("unsized");
        launch();
        grant();
        install();
        long saved = new File(activity.getFilesDir(), "Apk.apk").length();
        assertTrue(server.requestLog().toString(), server.requestLog().contains("/download/goddess-2.0.apk 200 (" + saved + " bytes)"));
    }

    @Test
    public void brokenDownloadIsReportedAndNotInstalled() throws Exception {
        server.setAppVersion(2, "2.0", true);
        // The server cuts the download short. The exception message is shown in a toast, and no
        // install intent is started.
        server.setDownload("cut");
        launch();
        grant();
        waitFor("error shown", () -> ShadowToast.getLatestToast() != null);
        assertEquals("unexpected end of stream", toastText());
        // This drains every started activity so that none of them is an install.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
    }

    @Test
    public void cancelGoesOnWithKeyAgreement() throws Exception {
        server.setAppVersion(2, "2.0", false);
        launch();
        grant();
        waitFor("update dialog", () -> materialDialog() != null && materialDialog().isShowing());
        // Cancelling the non-forced update lets the handshake continue, and nothing is downloaded.
        materialDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor("key agreement", () -> server.requestLog().stream().anyMatch(l -> l.contains("KeyAgree 2000")));
        assertFalse(server.requestLog().toString().contains("/download/"));
    }

    @Test
    public void forcedUpdateDownloadsAtOnce() throws Exception {
        server.setAppVersion(2, "2.0", true);
        launch();
        grant();
        install();
        assertNull(materialDialog());
        // A forced update shows no dialog, and its download is the second logged request.
        assertTrue(server.requestLog().toString(), server.requestLog().get(1).startsWith("/download/goddess-2.0.apk 200"));
    }

    @Test
    public void ecoTimerStopsPlaybackThenContinuesOrExits() throws Exception {
        loginAndPlay();
        IVideoView video = activity.findViewById(R.id.videoView);
        // The timer stops playback at exactly 60 s: still playing after 59 s, stopped after one
        // more second, with the stream engine no longer answering.
        send(new Intent("com.hulutv.ecoTime.service").putExtra("ecoTime", 60000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(video.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(video.isPlaying());
        assertFalse(forceTvRuns());
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals(activity.getString(R.string.eco_mode_open_close), dialogText(hint, R.id.tv_title));

        // The continue button must restart playback, which is seen as a new EPG request and a
        // playing view.
        int epgs = count("GetEpg 2000");
        hint.findViewById(R.id.btn_confirm).performClick();   // continue
        assertFalse(hint.isShowing());
        waitFor("playing again", () -> count("GetEpg 2000") > epgs && video.isPlaying());
        assertTrue(forceTvRuns());

        // With energy mode on, the timer stops playback without a new dialog, so the latest dialog
        // is still the old hint.
        activity.findViewById(R.id.ll_eco_mode).performClick();  // "energy" on: the timer stops without asking
        send(new Intent("com.hulutv.ecoTime.service").putExtra("ecoTime", 1000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(video.isPlaying());
        assertFalse(forceTvRuns());
        assertTrue(hint == ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.ll_eco_mode).performClick();  // "energy" off again
        send(new Intent("com.hulutv.ecoTime.service").putExtra("ecoTime", 1000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != hint && again.isShowing());
        // The cancel button exits and finishes the activity.
        again.findViewById(R.id.btn_cancel).performClick();   // exit
        assertFalse(again.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileLoginAndLockScreenBroadcasts() throws Exception {
        loginAndPlay();
        send(new Intent("com.hulutv.login.service").putExtra("toLogin", "yes"));
        // The login broadcast's extra is logged by LiveActivity.
        assertTrue(logged("LiveActivity", "toLogin server:yes"));
        // the system's screen broadcasts reach the manifest's LockScreenReceiver
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("LockScreenReceiver", "监听到锁屏广播"));

        send(new Intent("com.hulutv.porfile.receiver").putExtra("porfile", "changed"));
        // The profile change shows its toast and finishes the activity after five seconds: not yet
        // at 4 s, done at 5 s.
        assertEquals(activity.getString(R.string.user_password_lock), toastText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverConsoleCallsEachApi() throws Exception {
        loginAndPlay();
        // The console receives the live screen's data through the "datas" extra.
        Intent start = new Intent(activity, ActivateActivity.class).putExtra("datas", activity.getDatas());
        ActivateActivity console = Robolectric.buildActivity(ActivateActivity.class, start).setup().get();
        String me = "ActivateActivity";
        // Each press expects a number of server calls and a log line. For example, the channel
        // button makes three GetChannel calls, one per group, with the last logging group 3.
        press(console, R.id.keep, "/v100/core/keep 2000/0", 1, me, "心跳成功");
        press(console, R.id.push, "/v100/User/Push 2000 0 messages", 1, me, "推送成功!");
        press(console, R.id.userdata, "GetUserDatas 2000", 1, "UserService", "use_time=30");
        press(console, R.id.recharge, "/v100/User/Recharge 4030/1402", 1, me, "充值失败");
        press(console, R.id.channel, "GetChannel 2000", 3, me, "resgroud_id=3");
        server.failNext("/v100/link/GetChannel"); // a group the server fails does not stop the others
        // When one group fails, the other two still succeed, so two more successful calls are
        // expected.
        press(console, R.id.channel, "GetChannel 2000", 2, me, "resgroud_id=3");
        // The EPG button requests the guide of each of the 23 channels, ending with id 1023.
        press(console, R.id.epg, "GetEpg 2000", 23, me, "id=1023");
        press(console, R.id.fcvs, "GetChannel 2000", 3, me, " 分组频道  Id=1023");
        press(console, R.id.exit, "/v100/User/Out 2000/0", 1, me, "退出成功");
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in the saved demo user and waits until the first channel plays. */
    private void loginAndPlay() throws Exception {
        saveUser("10000001", "123456");
        StringBuilder film = new StringBuilder();
        // The film id for channel 1001 is built the same way as in ChannelTest: the MD5 hex of
        // "film:1001".
        for (byte b : MessageDigest.getInstance("MD5").digest("film:1001".getBytes("UTF-8"))) film.append(String.format("%02x", b));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9906/" + film + ".ts"),
                new ShadowMediaPlayer.MediaInfo(100000, 0));
        launch();
        grant();
        IVideoView video = activity.findViewById(R.id.videoView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(video)).getFakeSurfaceHolder();
        // The first channel only starts once the system player's surface exists.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        waitFor("playing", video::isPlaying);
    }

    /** Waits for the installer to be started (the permission request was started before it). */
    private Intent install() throws Exception {
        Intent[] install = new Intent[1];
        waitFor("install", () -> {
            // This drains every started intent and keeps the last ACTION_VIEW, so the earlier
            // permission request does not count.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) install[0] = i;
            }
            return install[0] != null;
        });
        return install[0];
    }

    private static MaterialDialog materialDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // If the latest dialog is some other kind, the result is null, so callers can poll until
        // the update dialog appears.
        return d instanceof MaterialDialog ? (MaterialDialog) d : null;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** Sends a local broadcast as the app's one sender does (BaseActivity.sendRechargeBroadcast). */
    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a console button; waits for its server calls and the outcome its class logs. */
    private void press(ActivateActivity console, int button, String entry, int calls, String tag, String outcome)
            throws Exception {
        int before = count(entry);
        console.findViewById(button).performClick();
        waitFor(outcome, () -> count(entry) >= before + calls && logged(tag, outcome));
    }

    private static boolean logged(String tag, String text) {
        // The app's log messages end with a space and the outcome text. Entries with a null
        // message are skipped.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg != null && l.msg.endsWith(" " + text));
    }

    private int count(String entry) {
        // This counts every log line that contains the fragment, across the whole run.
        return (int) server.requestLog().stream().filter(l -> l.contains(entry)).count();
    }

    private static boolean forceTvRuns() {
        try {
            // Any HTTP response means the stream engine is listening. A refused or timed-out
            // connection (after 2 s) means it has stopped.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9906/cmd.xml?cmd=none").openConnection();
            c.setConnectTimeout(2000);
            c.getResponseCode();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
