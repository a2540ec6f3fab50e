/*
 * Drives the tour menu's BLE triggering under Robolectric by handing fake scan results straight to
 * every callback registered on the shadow LE scanner, then checks which stop activity the menu
 * starts. Before each test the app starts in English with Bluetooth and fine location granted.
 * Each test then sets the adapter's state before it opens the menu, because the menu acts on that
 * state as it opens.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.provider.Settings;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.ResourceOverrides;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import static com.aldenor.testing.AppFixture.openMenu;
import static com.aldenor.orpheodroidui.menu.trigger.MenuFixture.startedStopId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * D2: BLE triggering by signal strength in the tour menu, from the Bluetooth LE scanner. Sample tour:
 * poi-slideshow has ble_address C4:7C:8D:6A:00:01, ble_rssi_in -70, ble_rssi_out -85 and both counts 2.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BleTriggeringTest {

    /**
     * One content server serves the whole class; as a class rule it starts once, not once per
     * test.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    /**
     * BLE triggering is on and the trigger popup is off, so a trigger starts the stop directly
     * instead of asking first.
     */
    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule()
            .put(R.bool.ble, true).put(R.bool.trigger_display_popup, false);

    private static final String BEACON = "C4:7C:8D:6A:00:01";

    @Before
    public void setUp() {
        AppFixture.start(SERVER, "en");
        shadowOf(AppFixture.app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** One advertisement of the beacon, with this signal strength, to the scans running. */
    private static void reading(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only the device address and the signal strength are set; the scan record is null and the
        // timestamp 0.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(BEACON), null, rssi, 0);
        // Callbacks are called synchronously here, so if no scan is registered the reading reaches
        // nobody.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static void readings(int... rssis) {
        for (int rssi : rssis) {
            reading(rssi);
        }
    }

    @Test
    public void aBeaconOpensItsStopAfterRssiInCountStrongReadingsAndIsReArmedAfterRssiOutCountWeakOnes() {
        // Enabled before the menu opens, so no Bluetooth-off popup comes up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MenuActivity> menu = openMenu(AppFixture.openTour(SERVER, "demo-en"));

        reading(-65);
        // -65 is at least ble_rssi_in -70, but the in count is 2, so one strong reading is not
        // enough.
        assertNull("opened after one reading", AppFixture.nextStartedActivity());
        reading(-68);
        // -68 is the second strong reading in a row, which reaches the count and opens the stop.
        assertEquals("poi-slideshow", startedStopId(StopSlideShowActivity.class));
        // Pausing and resuming the menu stands for the visitor coming back from the stop.
        menu.pause().resume();

        // an in reading restarts the out count; readings between the thresholds count neither way
        readings(-60, -90, -80, -60, -90, -60, -60);
        // Traced: -90 makes out 1, -80 counts neither way, -60 restarts the count, -90 makes out 1
        // again, and -60 restarts it; the out count never reaches 2, so the stop stays disarmed.
        assertNull("opened again without leaving", AppFixture.nextStartedActivity());
        // -90 and -86 are at most -85 and make the 2 out readings, with the -80 between them
        // counting neither way, which re-arms the stop; the two -70 readings, exactly at the in
        // threshold, then open it again.
        readings(-90, -80, -86, -70, -70);
        assertEquals("poi-slideshow", startedStopId(StopSlideShowActivity.class));
    }

    @Test
    public void bluetoothOffOffersTheBluetoothSettings() {
        // Disabled before the menu opens, so the menu shows its Bluetooth-off popup as it opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        openMenu(AppFixture.openTour(SERVER, "demo-en"));

        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Bluetooth is off. Turn it on now?", ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
        MenuFixture.clickPopup(R.id.popup_ok);
        // The popup's OK button starts the system Bluetooth settings screen.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, AppFixture.nextStartedActivity().getAction());
    }
}
