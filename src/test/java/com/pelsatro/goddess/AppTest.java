/*
 * Each test gets a freshly reset TvServer and an ethernet connection shadowed as connected. The
 * storage permission is granted, and the MAC and the server key are saved before any screen
 * starts. Subclasses call launch, then grant, then waitFor, which drives the main looper until
 * background results land, and they read the screen through text and shown. closeScreen tears the
 * activity down after each test.
 */
package com.pelsatro.goddess;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelsatro.goddess.live.activity.LiveActivity;
import com.pelsatro.goddess.live.bean.User;
import com.pelsatro.goddess.live.device.FavoriteStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import tvstub.TvServer;

/**
 * Base of the app's tests: a device online with a known MAC, the stand-in server's public key
 * saved as a key update would have saved it, and LiveActivity started as a device starts it.
 */
@RunWith(TvTestRunner.class)
public abstract class AppTest {
    protected static final String MAC = "00:11:22:33:44:55";
    protected TvServer server;
    protected ActivityController<LiveActivity> controller;
    protected LiveActivity activity;

    @Before
    public void setUpDevice() throws Exception {
        server = TvServer.start();
        // reset runs before every test, so no server state carries over from an earlier one.
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ethernet and connected, so NetworkUtils.isNetworkConnected returns true and
        // shouldEnableWifi returns false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FavoriteStore.saveConfig(MAC);
        // KeyAgreeRequest.getPublicKey then returns this saved key instead of the bundled one, so
        // every request uses the server's key.
        FavoriteStore.saveRsaKey(server.publicKey());
    }

    /** Closes the screen, so that its receivers hear no later test's broadcasts. */
    @After
    public void closeScreen() {
        // activity is set only by launch, so a test that never launched skips this step.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The user an earlier login saved: the app logs in with it by itself. */
    protected static void saveUser(String userId, String password) {
        User user = new User();
        user.setUserID(userId);
        user.setPassword(password);
        FavoriteStore.saveUser(user);
    }

    /** Starts LiveActivity as the launcher does. */
    protected LiveActivity launch() {
        // setup runs create, start, post-create, resume and visible, so the activity is on screen
        // when this returns.
        controller = Robolectric.buildActivity(LiveActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Answers the storage permission request as a user granting it. */
    protected void grant() {
        // Calls the activity's callback directly with request code 0 and one granted result; no
        // dialog is involved.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Runs the main looper until the condition holds (background calls answer through it). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A 20-second deadline. Each pass idles the main looper so that posted callbacks run, then
        // sleeps 20 ms so the pool threads can work.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here.
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected String text(int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
