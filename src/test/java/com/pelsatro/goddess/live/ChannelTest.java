/*
 * Robolectric tests that drive the live TV screen with key presses, clicks and surface callbacks,
 * and check what plays, the drawer, the channel groups, the programme guide, favourites and the
 * system player's listeners. Before each test, freshDevice stops the stream engine, saves the demo
 * user so that start-up logs in without the popup, and registers media info for four channel URLs
 * so the shadow player can prepare them. Most tests call start() and then wait on playing(id)
 * before they touch anything. playing(id) asks the local stream endpoint whether it serves that
 * channel's film. The list helpers rebuild rows from each adapter, so assertions read text and
 * visibility without a layout pass.
 */
package com.pelsatro.goddess.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.forcetech.android.ForceTV;
import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.AppTest;
import com.pelsatro.goddess.live.bean.ChannelListBean;
import com.pelsatro.goddess.live.bean.Page;
import com.pelsatro.goddess.live.bean.User;
import com.pelsatro.goddess.live.device.FavoriteStore;
import com.pelsatro.goddess.live.player.VlcVideoView;
import com.pelsatro.goddess.publics.PrefsUtil;
import com.pelsatro.goddess.publics.view.IVideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** User data and groups, playing a channel, the channel list, favourites. */
public class ChannelTest extends AppTest {

    @Before
    public void freshDevice() {
        ForceTV.stop(); // a fresh device: the stream engine has switched to no channel yet
        User user = new User();
        user.setUserID("10000001");
        user.setAlias("demouser");
        user.setPassword("123456");
        // A saved user is what lets the app log in by itself at launch, so these tests reach the
        // channel screen without the login popup.
        FavoriteStore.saveUser(user);
        // Only these four channels can be prepared by the shadow player, since it fails data
        // sources that have no registered media info. Each gets a 600000 ms duration and no
        // preparation delay.
        for (int id : new int[]{1001, 1012, 1013, 1023}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(id)), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    /**
     * With the system player: the user in the drawer, the groups, the first channel plays (the
     * player prepares only the source http://127.0.0.1:9906/FILMID.ts); now/next and the EPG list.
     */
    @Test
    public void loginShowsUserDataAndPlaysFirstChannel() throws Exception {
        // The clock is read before start and again after the guide opens. If the minute changes in
        // between, one of the two readings still picks the on-air row that the app used.
        String before = now();
        start();
        waitFor("CCTV-1 playing", () -> playing(1001));
        assertEquals("demouser", text(R.id.tv_username));
        assertEquals("60" + activity.getString(R.string.days_remaining), text(R.id.tv_day));
        assertEquals("CCTV-1", text(R.id.tv_channel_name));
        assertEquals("1", text(R.id.tv_channel_number_now));

        // OK opens the channel list. Its group column starts with "all channels" and ends with the
        // favourites column.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList(activity.getString(R.string.all_channel), "央视频道", "卫视频道", "港台频道",
                activity.getString(R.string.collect)), texts(R.id.lv_column, R.id.tv_name));

        // The right arrow opens the programme guide for the playing channel in lv_premonitory.
        activity.findViewById(R.id.ib_right_arrow).performClick();
        List<String> epg = texts(R.id.lv_premonitory, R.id.tv_name);
        String after = now();
        // The guide shows a window of programmes around now: more than one row and at most nine.
        assertTrue(epg.size() > 1 && epg.size() <= 9);
        String nowText = text(R.id.tv_channel_now), nextText = text(R.id.tv_channel_parade);
        boolean matched = false;
        for (String t : new String[]{before, after}) {
            int i = onAir(epg, t);
            // Rows read "HH:mm  name", so substring(7) drops the five time characters and two
            // spaces. For example, "20:00  News" becomes "News". The next text must be empty when
            // the on-air row is the last one.
            matched |= i >= 0 && nowText.equals(activity.getString(R.string.now_player_show) + epg.get(i).substring(7))
                    && nextText.equals(i + 1 < epg.size() ? activity.getString(R.string.next_player_show) + epg.get(i + 1).substring(7) : "");
        }
        assertTrue(nowText + " / " + nextText + " for " + epg, matched);
    }

    /** A programme that runs over midnight is now on air at 23:45 on the device's clock. */
    @Test
    public void overnightProgrammeIsShownAsNow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The offset makes UTC plus offset equal 23:45 today. At 10:00 UTC, the time since
        // midnight is 36000000 ms and 23:45 is 85500000 ms, so the offset is 49500000 ms, or 13 h
        // 45 min. The result can be negative.
        int offset = (int) ((23 * 60 + 45) * 60000L - System.currentTimeMillis() % 86400000L);
        TimeZone.setDefault(new SimpleTimeZone(offset, "23:45"));
        try {
            server.shiftEpg(45); // CCTV-1's 90-minute programmes: the last runs 23:15 to 00:44
            start();
            String now = activity.getString(R.string.now_player_show);
            // The now text is only its prefix until a programme name is appended to it.
            waitFor("now on air", () -> text(R.id.tv_channel_now).length() > now.length());
            assertTrue(text(R.id.tv_channel_now).startsWith(now));
            // The overnight programme is the last in the list, so no next programme is shown.
            assertEquals("", text(R.id.tv_channel_parade));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The channel played last (on page 2 of all channels) plays again, through VLC. */
    @Test
    public void lastChannelPlaysAgainWithVlc() throws Exception {
        // A decode setting of 3 makes the app build a VlcVideoView, which the assertion below
        // looks up.
        PrefsUtil.put("decode", 3, RuntimeEnvironment.getApplication());
        ChannelListBean last = new ChannelListBean();
        last.setId(1013);
        last.setName("Jiangsu TV");
        last.setTvnum(13);
        last.setResourceId(2);
        last.setComboId(1);
        Page page = new Page();
        page.setPage(2);
        page.setPosition(2);
        page.setColumnArraryId(0);
        page.setColumnid(2);
        last.setPage(page);
        // The saved last channel carries its page (page 2, position 2), so start-up plays it
        // instead of the first channel.
        FavoriteStore.getInstance(RuntimeEnvironment.getApplication()).saveLastChannel(last);
        // Only launch and grant are called, without start(), so no surfaceCreated callbacks go to
        // the system player's view.
        launch();
        grant();
        waitFor("Jiangsu TV playing", () -> playing(1013));
        assertEquals("Jiangsu TV", text(R.id.tv_channel_name));
        assertEquals("13", text(R.id.tv_channel_number_now));
        // The VLC view is the first child of the video layout.
        VlcVideoView vlc = (VlcVideoView) ((FrameLayout) activity.findViewById(R.id.videoViewlayout)).getChildAt(0);
        assertTrue(vlc.isPlaying());
    }

    /** Up/down wrap around, number keys, the list at the playing page, paging and groups. */
    @Test
    public void channelKeysAndChannelList() throws Exception {
        start();
        waitFor("CCTV-1 playing", () -> playing(1001));
        // Up from channel 1 wraps to the highest number, 25. The number shows at once, and the
        // switch itself waits for the looper's clock.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("25", text(R.id.tv_channel_number_now));
        // One second of looper time lets the delayed channel switch run.
        idleFor(1);
        waitFor("CTi News playing", () -> playing(1023));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        idleFor(1);
        waitFor("CCTV-1 playing again", () -> playing(1001));

        // The two digits accumulate to "12". After three seconds without a key, the number is
        // played.
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_2);
        assertEquals("12", text(R.id.tv_number_key));
        idleFor(3);
        waitFor("Zhejiang TV playing", () -> playing(1012));
        assertEquals("Zhejiang TV", text(R.id.tv_channel_name));

        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(R.id.ll_left_program));
        List<View> rows = rows(R.id.lv_program);
        // The list opens at the page that holds the playing channel, ten rows long, and shows
        // channel numbers rather than positions, so 19 and 20 do not appear. Row 1 (number 12)
        // carries the playing marker.
        assertEquals(Arrays.asList("11", "12", "13", "14", "15", "16", "17", "18", "21", "22"), texts(R.id.lv_program, R.id.tv_channel_number));
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.iv_item_player).getVisibility());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.iv_item_player).getVisibility());
        // Right moves to the last page, which holds three channels. Two lefts from there go back
        // to the first page.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList("23", "24", "25"), texts(R.id.lv_program, R.id.tv_channel_number));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("1", texts(R.id.lv_program, R.id.tv_channel_number).get(0));

        activity.findViewById(R.id.ib_left_arrow).performClick();
        assertTrue(shown(R.id.lv_column));
        ListView groups = activity.findViewById(R.id.lv_column);
        // Index 3 is the fourth entry in the column list asserted near the top of the first test.
        // Clicking it replaces the channel list with that group's five channels.
        groups.performItemClick(groups.getAdapter().getView(3, null, groups), 3, 3);
        assertEquals(Arrays.asList("凤凰卫视中文台", "凤凰卫视资讯台", "翡翠台", "明珠台", "中天新闻"), texts(R.id.lv_program, R.id.tv_name));

        press(KeyEvent.KEYCODE_BACK);   // once closed, OK opens the list again at the playing page, the remote in it
        idleFor(1);
        assertFalse(shown(R.id.ll_left_program));
        press(KeyEvent.KEYCODE_ENTER);
        ListView list = activity.findViewById(R.id.lv_program);
        assertEquals("11", texts(R.id.lv_program, R.id.tv_channel_number).get(0));
        // The reopened list holds the focus, so DPAD_DOWN moves its selection by exactly one row.
        assertTrue(list.hasFocus());
        int selected = list.getSelectedItemPosition();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(selected + 1, list.getSelectedItemPosition());

        // No channel has number 99, so after the three-second wait a toast reports it.
        press(KeyEvent.KEYCODE_9);
        press(KeyEvent.KEYCODE_9);
        idleFor(3);
        assertEquals(activity.getString(R.string.no_channel), toast());
    }

    /** Channels that cannot be loaded are reported on the start screen. */
    @Test
    public void channelRequestFailureShowsLoadError() throws Exception {
        // A null reply makes the channel request fail, and start-up stays on the launcher screen.
        server.setReply("/v100/link/GetChannel", null);
        start();
        waitFor("load error", () -> shown(R.id.tv_error) && activity.getString(R.string.data_load_failed).equals(text(R.id.tv_error)));
        assertTrue(shown(R.id.rl_launcher_view));
    }

    /** A channel browsed with the guide open does not replace the playing one on a decoder switch. */
    @Test
    public void browsedChannelIsNotPlayedOnDecoderSwitch() throws Exception {
        start();
        waitFor("CCTV-1 playing", () -> playing(1001));
        press(KeyEvent.KEYCODE_ENTER);
        activity.findViewById(R.id.ib_right_arrow).performClick();
        List<String> guide = texts(R.id.lv_premonitory, R.id.tv_name);
        ListView list = activity.findViewById(R.id.lv_program);
        // Selecting a row without clicking it only browses that channel. The guide changes, but
        // playback stays on 1001.
        list.getOnItemSelectedListener().onItemSelected(list, rows(R.id.lv_program).get(2), 2, 2);
        waitFor("guide of the browsed channel", () -> !texts(R.id.lv_premonitory, R.id.tv_name).equals(guide));
        // The decoder switch opens a confirmation dialog. Its positive button restarts playback
        // with VLC, and the test expects that playback to be the playing channel, not the browsed
        // one.
        activity.findViewById(R.id.ll_decode).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("CCTV-1 playing with VLC", () -> playing(1001)
                && ((VlcVideoView) ((FrameLayout) activity.findViewById(R.id.videoViewlayout)).getChildAt(0)).isPlaying());
    }

    /** The guide opened again twelve hours later shows the programmes around the new time. */
    @Test
    public void guideOpenedLaterFollowsTheClock() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            start();
            waitFor("CCTV-1 playing", () -> playing(1001));
            press(KeyEvent.KEYCODE_ENTER);
            activity.findViewById(R.id.ib_right_arrow).performClick();
            List<String> first = texts(R.id.lv_premonitory, R.id.tv_name);
            activity.findViewById(R.id.ib_right_arrow).performClick();
            waitFor("guide closed", () -> !shown(R.id.lv_premonitory));
            // Moving the default zone 12 hours ahead of its current offset shifts the app's local
            // clock without changing system time.
            TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 12 * 3600000, "+12h"));
            activity.findViewById(R.id.ib_right_arrow).performClick();
            List<String> later = texts(R.id.lv_premonitory, R.id.tv_name);
            // The reopened guide must be non-empty and must differ from the first one.
            assertFalse(first + " / " + later, later.isEmpty() || later.equals(first));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A long press adds a channel to the favourites and another removes it; they survive a restart. */
    @Test
    public void favouritesToggleAndSurviveRestart() throws Exception {
        start();
        waitFor("CCTV-1 playing", () -> playing(1001));
        press(KeyEvent.KEYCODE_ENTER);
        // Row 2 is added. Row 4 is added and then removed by the second long press, so only row
        // 2's channel remains in favourites.
        longPress(2);
        assertEquals(activity.getString(R.string.add_chal_fav), toast());
        assertEquals(View.VISIBLE, rows(R.id.lv_program).get(2).findViewById(R.id.iv_item_love).getVisibility());
        longPress(4);
        longPress(4);
        assertEquals(activity.getString(R.string.del_chal_fav), toast());
        assertEquals(View.GONE, rows(R.id.lv_program).get(4).findViewById(R.id.iv_item_love).getVisibility());
        assertEquals(Arrays.asList("CCTV-3 综艺"), favourites());

        // The activity is torn down and started again, so the favourites assertion after it reads
        // what was persisted.
        controller.pause().stop().destroy();
        start();
        waitFor("CCTV-1 playing after the restart", () -> playing(1001));
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList("CCTV-3 综艺"), favourites());
    }

    /** System player, a 720x576 picture: the start waits for the surface; a pause then holds when it resizes. */
    @Test
    public void pausedChannelStaysPausedWhenTheSurfaceResizes() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the player and sets the shadow's video size by reflection,
        // so the app sees a 720x576 picture.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            player[0] = mp;
            ReflectionHelpers.setField(shadow, "videoWidth", 720);
            ReflectionHelpers.setField(shadow, "videoHeight", 576);
        });
        start();
        waitFor("CCTV-1 prepared", () -> playing(1001));
        // A surface change to the video's own size is what starts playback in this test.
        surfaceChanged(720, 576);
        assertTrue(player[0].isPlaying());
        controller.pause();
        // Resizing the surface away and back while the activity is paused must not restart the
        // player.
        surfaceChanged(1280, 720);
        surfaceChanged(720, 576);
        assertFalse(player[0].isPlaying());
        controller.resume();
    }

    /** System player: a client's info and buffering listeners hear the stream's events. */
    @Test
    public void systemPlayerPassesInfoAndBufferingToItsListeners() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        start();
        waitFor("CCTV-1 playing", () -> playing(1001));
        IVideoView view = activity.findViewById(R.id.videoView);
        List<Integer> heard = new ArrayList<>();
        view.setOnInfoListener((mp, what, extra) -> heard.add(what));
        view.setOnBufferingUpdateListener((mp, percent) -> heard.add(percent));
        // The info event goes through the shadow's invoker. The buffering listener is read from
        // the player's own field and called directly with 40 percent.
        shadowOf(player[0]).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(player[0], "mOnBufferingUpdateListener"))
                .onBufferingUpdate(player[0], 40);
        // Both events must arrive in order: the info code first, then the percentage.
        assertEquals(Arrays.asList(MediaPlayer.MEDIA_INFO_BUFFERING_START, 40), heard);
    }

    // ------------------------------------------------------------------ helpers

    private void start() {
        launch();
        grant();
        // the device creates the system player's surface once the screen shows
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(activity.findViewById(R.id.videoView))).getFakeSurfaceHolder();
        // The callbacks are copied first, so any callback added or removed during the loop does
        // not disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** The device resizes the system player's surface. */
    private void surfaceChanged(int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(activity.findViewById(R.id.videoView))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            // Every registered callback gets the new size in RGBA_8888.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    /** The film id the stand-in server gives channel id (its seed has none: md5 of "film:ID"). */
    private static String film(int channelId) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each MD5 byte becomes two lower-case hex digits, giving a 32-character id. For example,
        // byte 0x0a becomes "0a".
        for (byte b : MessageDigest.getInstance("MD5").digest(("film:" + channelId).getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String url(int channelId) {
        try {
            // Checked exceptions are wrapped, so url() can be called inside lambdas and the
            // @Before loop without a throws clause.
            return "http://127.0.0.1:9906/" + film(channelId) + ".ts";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** ForceTV has switched to the channel's film and the loading animation is gone. */
    private boolean playing(int channelId) throws Exception {
        // Any IOException from the connection counts as not playing, and so does any status other
        // than 200.
        HttpURLConnection c = (HttpURLConnection) new URL(url(channelId)).openConnection();
        try {
            // A 200 reply alone is not enough. The loading animation must also be hidden.
            return c.getResponseCode() == 200 && !shown(R.id.iv_progress);
        } catch (java.io.IOException e) {
            return false;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Both the down and the up event are sent, and then the main looper is idled, so the handlers
     * have run before the caller asserts.
     */
    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // This advances the main looper's clock, which runs delayed posts such as the pending
        // channel switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void longPress(int position) {
        ListView list = activity.findViewById(R.id.lv_program);
        // The long-click listener is called directly with a freshly built row, bypassing touch
        // handling.
        list.getOnItemLongClickListener().onItemLongClick(list, rows(R.id.lv_program).get(position), position, position);
    }

    /** The favourites column, the one after the groups, as the selection reaches it. */
    private List<String> favourites() {
        // The left arrow shows the group column. The last adapter index is the favourites column,
        // and selecting it fills lv_program with its channels.
        activity.findViewById(R.id.ib_left_arrow).performClick();
        ListView groups = activity.findViewById(R.id.lv_column);
        int last = groups.getAdapter().getCount() - 1;
        groups.getOnItemSelectedListener().onItemSelected(groups, groups.getAdapter().getView(last, null, groups), last, last);
        return texts(R.id.lv_program, R.id.tv_name);
    }

    private List<View> rows(int listId) {
        ListView list = activity.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With a null convertView, getView builds a new row each time. These rows are never
            // attached and are only read for text and visibility.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private List<String> texts(int listId, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(listId)) {
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    private static String now() {
        // This uses the same zero-padded HH:mm as the guide's row prefixes, in the default time
        // zone.
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    /** Index of the row ("HH:mm  name") on air at time t: the last one started by then. */
    private static int onAir(List<String> epg, String t) {
        int found = -1;
        for (int i = 0; i < epg.size(); i++) {
            // Zero-padded HH:mm strings order the same way as times. For rows starting 08:00,
            // 09:30 and 11:00 and t = "10:15", rows 0 and 1 qualify, so the result is 1. If t is
            // before every row, the result is -1.
            if (epg.get(i).substring(0, 5).compareTo(t) <= 0) {
                found = i;
            }
        }
        return found;
    }
}
