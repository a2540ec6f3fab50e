package com.aldenor.orpheodroidui.menu.trigger;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.loading.LoadingActivity;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.aldenor.testing.ResourceOverrides;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

import static com.aldenor.blesdk.BeaconRadio.advert;
import static com.aldenor.blesdk.BeaconRadio.bindableScanService;
import static com.aldenor.testing.AppFixture.openMenu;
import static com.aldenor.orpheodroidui.menu.trigger.MenuFixture.startedStopId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * D3: the BLE zone service. The loading screen gets the zones, beacons and triggers of the site from the
 * server and starts the scan service; entering a zone opens the stop whose poi_zone_id it is. Sample data:
 * beacon-1 (major 1, minor 1) triggers zone-1 "Entrance" for demo-en and demo-fr; beacon-2 (1/2) zone-2
 * "Gallery", inside zone-1, for demo-en only.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BleZoneServiceTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule()
            .put(R.bool.ble_use_sdk, true).put(R.bool.gps, false).put(R.bool.trigger_display_popup, false)
            .put(R.string.ble_triggering_rs_site_id, "museum").put(R.integer.ble_triggering_time_avoid_ping_pong, 0);

    @Test
    public void enteringAZoneOfTheCurrentTourOpensItsStop() {
        resources.put(R.string.ble_triggering_rs_base_url, SERVER.base() + "api/");
        shadowOf(AppFixture.app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<BleScanService> service = bindableScanService();
        AppFixture.start(SERVER, "fr");
        AppFixture.launch(LoadingActivity.class, null);
        // the loading screen goes on once the scan has started
        Loopers.waitFor("the loading screen", () -> AppFixture.nextStartedActivity() != null);
        try {
            openMenu(AppFixture.openTour(SERVER, "demo-fr"));

            // beacon-2 (the Gallery, for demo-en only) is not heard in demo-fr
            for (int i = 0; i < 3; i++) {
                advert("C4:7C:8D:6A:00:02", "ORP-B-2", 1, 2, 90, -60);
            }
            Loopers.runFor(1000);
            assertNull(AppFixture.nextStartedActivity());

            advert("C4:7C:8D:6A:00:01", "ORP-B-1", 1, 1, 90, -60);
            advert("C4:7C:8D:6A:00:01", "ORP-B-1", 1, 1, 90, -60);
            assertEquals("poi-audio", startedStopId(StopAudioActivity.class));
            assertEquals("zone-1", BleTriggeringManager.getInstance().getLastCurrentZoneId());

            advert("C4:7C:8D:6A:00:01", "ORP-B-1", 1, 1, 90, -90);
            advert("C4:7C:8D:6A:00:01", "ORP-B-1", 1, 1, 90, -90);
            Loopers.waitFor("zone-1 left", () -> BleTriggeringManager.getInstance().getLastCurrentZoneId() == null);
            Loopers.runFor(100);
            assertNull("leaving a zone opened a stop", AppFixture.nextStartedActivity());
        } finally {
            BleTriggeringManager.getInstance().getBleScan().stopScan();
            service.destroy();
        }
    }
}
