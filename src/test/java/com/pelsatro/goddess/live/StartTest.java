package com.pelsatro.goddess.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.AppTest;

import org.junit.Test;

/** J1: the launcher screen, the permission request, then the device's MAC, version and version check. */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsMacAndVersionAndChecksVersion() throws Exception {
        launch();
        assertTrue(shown(R.id.rl_launcher_view));
        assertTrue(text(R.id.tv_percentage).startsWith(activity.getString(R.string.start)));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grant();
        waitFor("MAC shown", () -> MAC.equals(text(R.id.tv_mac)));
        assertEquals("V1.0", text(R.id.tv_version));
        waitFor("version check", () -> server.requestLog().stream().anyMatch(l -> l.contains("VersionCheck")));
    }
}
