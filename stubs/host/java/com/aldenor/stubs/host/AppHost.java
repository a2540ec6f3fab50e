/*
 * Stand-in for the Android device that runs the app (no device or emulator can be had here): under
 * Robolectric it starts the stand-in content server, creates the Application and the launcher activity
 * named in the manifest, lets the main looper run (real HTTP to the server), follows each activity the
 * app itself starts, prints its class name and saves a PNG screenshot of it under target/screens/.
 * Its Device application (robolectric.properties names it for every test) is the app's own
 * OrpheoApplication on this stand-in device: what a device always has, the sticky battery state, is
 * there before the app starts, and its media player (Robolectric's MediaPlayer shadow) plays every
 * file for MEDIA_DURATION_MS. Its TabHost shadows (also named there) let the framework's TabHost run as
 * on a device: Robolectric's own one adds the tab indicators over the pages, never to the TabWidget.
 * Run with:  mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.aldenor.stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.stubs.server.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppHost {

    public static final int MEDIA_DURATION_MS = 2000;

    /** The app's Application on the stand-in device. */
    public static class Device extends OrpheoApplication {
        @Override
        public void onCreate() {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
            sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100));
            super.onCreate();
        }
    }

    private static final long QUIET_MS = 8000;
    private static final int MAX_ACTIVITIES = 12;

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    public void run() throws Exception {
        ContentServer server = new ContentServer(ContentServer.DEFAULT_PORT, new File("stubs/server/data"));
        server.start();
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            File dir = new File("target/screens");
            dir.mkdirs();
            for (int n = 1; intent != null && n <= MAX_ACTIVITIES; n++) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                System.out.println("activity " + n + ": " + activity.getClass().getName());
                intent = runUntilNextActivity();
                screenshot(activity, new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"));
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the app starts another activity, or nothing happens for QUIET_MS. */
    private static Intent runUntilNextActivity() throws InterruptedException {
        long end = System.currentTimeMillis() + QUIET_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + file);
    }
}
