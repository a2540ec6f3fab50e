/*
 * Tests the home screen's navigation drawer and action bar icons under Robolectric; each test
 * starts the app on the shared content server and launches HomeActivity. The drawer test checks
 * the French titles and their order, opens the drawer by drawing frames, and runs the first item.
 * The icon tests follow the sound, scan, home and back icons and the BLE status icon. The last
 * test counts live Timer threads to check that the BLE icon's timer ends with its activity.
 */
package com.aldenor.orpheodroidui.navigation;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.HomeActivity;
import com.aldenor.orpheodroidui.R;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.aldenor.testing.ResourceOverrides;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A8: the drawer MenuFactory fills from the Menu blocks, and the action bar's icons. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule();

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void theDrawerListsTheMenuBlocksTranslatedAndRunsTheirActions() {
        AppFixture.start(SERVER, "fr");
        HomeActivity home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        NavigationView nav = home.findViewById(R.id.navigation_view);
        Menu menu = nav.getMenu();
        // Five items, in this order, under the French translations.
        String[] titles = {"Accueil", "Visite démo", "Langues", "Favoris", "Débloquer une visite"};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
        // the TOURS block's image is its entry's icon
        assertTrue(menu.getItem(1).getIcon() != null);

        // the menu icon opens the drawer; a menu HOME block hides the home icon
        assertEquals(View.VISIBLE, icon(home, R.id.actionbar_custom_view_menu_icon).getVisibility());
        assertEquals(View.GONE, icon(home, R.id.actionbar_custom_view_home_icon).getVisibility());
        // The click only starts the drawer opening; the loop below lets the opening finish.
        icon(home, R.id.actionbar_custom_view_menu_icon).performClick();
        // the drawer slides as it is drawn
        View decor = home.getWindow().getDecorView();
        // A bitmap canvas the size of the decor view, for the decor view to draw into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms give the slide one simulated second, with one draw at each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(nav));

        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        // The first item, Accueil, starts HomeActivity again.
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Exactly new task plus clear task, so the new home screen replaces the whole task; no
        // other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(home.isFinishing());
    }

    @Test
    public void theActionBarIconsGoBackHomeToTheScannerAndSetTheVolume() {
        AppFixture.start(SERVER, "en");
        HomeActivity home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));

        // The sound icon opens a volume dialog.
        icon(home, R.id.actionbar_custom_view_sound_icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((SeekBar) dialog.findViewById(R.id.sound_control_seekbar)).setProgress(3);
        // Seek bar progress maps one to one to the music stream volume: progress 3 gives volume 3.
        assertEquals(3, ((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Loopers.runFor(100);
        // The looper has run, so the dismissal has taken effect.
        assertTrue(!dialog.isShowing());

        icon(home, R.id.actionbar_custom_view_scan_icon).performClick();
        Intent scan = AppFixture.nextStartedActivity();
        assertEquals(BootActivity.class.getName(), scan.getComponent().getClassName());
        // The scan icon goes back to the boot screen and asks it to show the QR code scanner.
        assertTrue(scan.getBooleanExtra("FORCE_SHOW_QRCODE", false));
        assertTrue(home.isFinishing());

        // A fresh home activity is launched, since the previous one is finishing.
        HomeActivity other = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        icon(other, R.id.actionbar_custom_view_home_icon).performClick();
        Intent homeIntent = AppFixture.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        assertTrue(other.isFinishing());

        HomeActivity third = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        // The back icon only finishes the activity.
        icon(third, R.id.actionbar_custom_view_back_icon).performClick();
        assertTrue(third.isFinishing());
    }

    @Test
    public void withTheBleIconOnBluetoothOffIsShownAndATapTurnsItOn() {
        AppFixture.start(SERVER, "en");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turned off before the home screen launches, so the icon shows its disabled state.
        shadowOf(adapter).setEnabled(false);
        ResourceOverrides.set(R.bool.ble_display_icon_pb, true);
        HomeActivity home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        ImageView ble = icon(home, R.id.actionbar_custom_view_ble_icon);
        // The icon's visibility is waited for rather than checked at once after launch.
        Loopers.waitFor("BLE icon", () -> ble.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.title_ble_disabled, shadowOf(ble.getDrawable()).getCreatedFromResId());

        // A tap turns the adapter on and shows a toast.
        ble.performClick();
        assertTrue(adapter.isEnabled());
        assertEquals("Force enable bluetooth", ShadowToast.getTextOfLatestToast());
        // With Bluetooth now on, the icon is hidden within 5 s.
        Loopers.waitFor("BLE icon hidden", 5000, () -> ble.getVisibility() == View.GONE);
    }

    @Test
    public void theBleIconTimerEndsWithItsActivity() {
        AppFixture.start(SERVER, "en");
        ResourceOverrides.set(R.bool.ble_display_icon_pb, true);
        // Counted beforehand, since other Timer threads may already be alive.
        long before = timerThreads();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(AppFixture.app(), HomeActivity.class)).setup();
        // Launching the home screen starts exactly one new Timer thread.
        assertEquals(before + 1, timerThreads());

        home.pause().stop().destroy();
        // 3.5 simulated seconds give the timer thread time to end after the activity is destroyed.
        Loopers.runFor(3500);
        assertEquals(before, timerThreads());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads Timer-N by default, so this counts every live Timer
        // thread in the JVM, not only the app's.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    /**
     * The icons live in the action bar's custom view, not in the activity's content view.
     */
    private static ImageView icon(android.support.v7.app.AppCompatActivity activity, int id) {
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }
}
