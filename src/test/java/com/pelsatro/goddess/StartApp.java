/*
 * Launches the screen and grants the permission, then idles the main looper in 100 ms steps for up
 * to 15 seconds, until a popup shows or the launcher view hides. It idles 2 more seconds, then
 * prints the visible texts of the screen and of any popup. Last, it draws the decor view to a PNG.
 */
package com.pelsatro.goddess;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README), not a test: runs LiveActivity under Robolectric against the
 * stand-in server as a device would, prints the texts on the screen and saves it to
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        launch();
        grant();
        long end = System.currentTimeMillis() + 15000;
        // Stops at whichever comes first: a showing popup, a hidden launcher view, or the
        // deadline.
        while (System.currentTimeMillis() < end && popup() == null && shown(com.pelsatro.CHTHD.R.id.rl_launcher_view)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("== screen ==");
        print(activity.getWindow().getDecorView());
        if (popup() != null) {
            System.out.println("== login popup ==");
            print(popup().getContentView());
        }
        View root = activity.getWindow().getDecorView();
        // Uses the laid-out size of the decor view; under the mdpi config one dp is one pixel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/start.png ==");
    }

    private static PopupWindow popup() {
        // Only the most recent popup is checked, and one that is not showing counts as none.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window != null && window.isShowing() ? window : null;
    }

    private static void print(View view) {
        // isShown is false when the view or any of its ancestors is hidden, so hidden subtrees
        // print nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
