/*
 * Tests triggering by Ubudu indoor zones. The loading screen starts the SDK and the menu opens on
 * the demo tour. The test then feeds a map and positions straight into the SDK's shared indoor
 * location manager and checks which stop activity starts. Entering a zone opens its stop once,
 * while moving within a zone or out into the gap between zones opens nothing.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import android.Manifest;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.loading.LoadingActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.aldenor.testing.ResourceOverrides;
import com.ubudu.indoorlocation.UbuduIndoorLocationManager;
import com.ubudu.indoorlocation.UbuduIndoorLocationSDK;
import com.ubudu.indoorlocation.UbuduMap;
import com.ubudu.indoorlocation.UbuduZone;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;

import static com.aldenor.testing.AppFixture.openMenu;
import static com.aldenor.orpheodroidui.menu.trigger.MenuFixture.startedStopId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** D4: entering a zone of the Ubudu indoor location opens the stop whose poi_zone_id is the zone's name. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UbuduTriggeringTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule()
            .put(R.bool.ble_use_ubudu_sdk, true).put(R.string.ble_ubudu_namespace, "museum")
            .put(R.bool.gps, false).put(R.bool.trigger_display_popup, false);

    @Test
    public void enteringAZoneOpensItsStop() {
        // Resets the SDK's shared instance so that state from an earlier test does not carry into
        // this one.
        UbuduIndoorLocationSDK.resetSharedInstance();
        shadowOf(AppFixture.app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AppFixture.start(SERVER, "en");
        // Launched so that the loading screen starts the SDK, as it does when the app starts.
        AppFixture.launch(LoadingActivity.class, null);
        // the loading screen goes on once the SDK has started
        Loopers.waitFor("the loading screen", () -> AppFixture.nextStartedActivity() != null);
        ActivityController<MenuActivity> menu = openMenu(AppFixture.openTour(SERVER, "demo-en"));

        UbuduIndoorLocationManager location = UbuduIndoorLocationSDK.getSharedInstance(AppFixture.app()).getIndoorLocationManager();
        // Judging by the positions fed below, zone-1 covers x 0 to 10 and ZONE-2 covers x 20 to
        // 30, with a gap between them.
        location.feedMap(new UbuduMap("floor-0", 0, Arrays.asList(new UbuduZone("zone-1", 0, 0, 10, 10),
                new UbuduZone("ZONE-2", 20, 0, 30, 10))));
        // (5, 5) is inside zone-1, which opens poi-audio.
        location.feedPosition(5, 5);
        assertEquals("poi-audio", startedStopId(StopAudioActivity.class));
        // Returns to the menu as if back from the stop.
        menu.pause().resume();

        // (6, 5) is still in zone-1, so it is no new entry; (15, 5) on the next line lies in the
        // gap.
        location.feedPosition(6, 5);
        location.feedPosition(15, 5);
        assertNull("moving inside or out of a zone opened a stop", AppFixture.nextStartedActivity());
        // (25, 5) enters ZONE-2, which opens poi-video.
        location.feedPosition(25, 5);
        assertEquals("poi-video", startedStopId(StopVideoActivity.class));
    }
}
