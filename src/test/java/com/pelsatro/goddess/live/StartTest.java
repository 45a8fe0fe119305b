/*
 * Tests for the launcher screen: the storage permission request before grant, then the MAC,
 * version and version check after grant. Further tests cover the clock and the download speed,
 * which are refreshed by posts on the main looper. Received bytes come from ShadowTrafficStats and
 * are changed between looper advances.
 */
package com.pelsatro.goddess.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/**
 * The launcher screen, the permission request, then the device's MAC, version and version
 * check; the clock and the download speed.
 */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsMacAndVersionAndChecksVersion() throws Exception {
        launch();
        assertTrue(shown(R.id.rl_launcher_view));
        // Before grant, the progress text still shows the start string, and the storage permission
        // is the first one requested.
        assertTrue(text(R.id.tv_percentage).startsWith(activity.getString(R.string.start)));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grant();
        // The MAC appears only after the permission is granted.
        waitFor("MAC shown", () -> MAC.equals(text(R.id.tv_mac)));
        assertEquals("V1.0", text(R.id.tv_version));
        waitFor("version check", () -> server.requestLog().stream().anyMatch(l -> l.contains("VersionCheck")));
    }

    @Test
    public void clockAndSpeedFollowTime() throws InterruptedException {
        // 1000 bytes arrive between launch and the looper advance. Idling 1.5 s of looper time
        // lets the posted updates run.
        ShadowTrafficStats.setTotalRxBytes(1000000);
        launch();
        ShadowTrafficStats.setTotalRxBytes(1000000 + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(R.id.tv_datatime));
        // A small amount is shown as whole Kb/s, and the top and centre speed views show the same
        // text.
        assertTrue(text(R.id.tv_top_kb), text(R.id.tv_top_kb).matches("\\d+Kb/s"));
        assertEquals(text(R.id.tv_top_kb), text(R.id.tv_kb));
        // the speed is bytes over the real time between two runs: a large amount is megabytes
        Thread.sleep(10);
        // Another 1500000000 bytes is large enough to be shown in Mb/s, possibly with decimals.
        ShadowTrafficStats.setTotalRxBytes(1000000 + 1000 + 1500000000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(text(R.id.tv_center_kb), text(R.id.tv_center_kb).matches("\\d+(\\.\\d+)?Mb/s"));
    }
}
