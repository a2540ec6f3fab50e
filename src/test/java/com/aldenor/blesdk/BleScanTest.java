/*
 * Runs the BLE scan end to end under Robolectric with the main looper paused, so queued work runs
 * only when Loopers.runFor or Loopers.waitFor advances it. A test either makes BleScanService
 * bindable through BeaconRadio and drives a BleScan, or builds the service and drives it directly.
 * Advertisements go through BeaconRadio.advert into the scan callbacks registered at that moment.
 * Results are read from the server's recorded posts, the application's bound connections, or the
 * zone-change broadcasts, and each running scan is stopped and its service destroyed in a finally
 * block.
 */
package com.aldenor.blesdk;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.aldenor.blesdk.client.APIClient;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.blesdk.service.BleScanServiceCallBack;
import com.aldenor.stubs.server.ContentServer;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static com.aldenor.blesdk.BeaconRadio.advert;
import static com.aldenor.blesdk.BeaconRadio.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE SDK's scan: zone changes after the ping-pong delay, and the beacons' battery levels and serial numbers posted. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BleScanTest {

    /**
     * One server serves the whole class, and its list of BLE posts keeps growing across tests, so
     * a test that must see new posts counts from the list's size before it starts.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Bluetooth permissions, including BLUETOOTH_CONNECT for newer API levels, are granted and
        // the shadow adapter enabled before every test, so a scan start finds a usable radio.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void batteryLevelsAndSerialNumbersOfTheSiteBeaconsArePosted() throws Exception {
        // The service must answer binds before startScan, because the scan reaches it by binding,
        // as the bound-connection count in the toggle test shows.
        ServiceController<BleScanService> service = BeaconRadio.bindableScanService();
        BleScan scan = siteScanPostingTo(SERVER);
        // The 100 ms of looper time lets the bind and the scan start complete; advert reaches only
        // the callbacks registered by then.
        scan.startScan(null);
        Loopers.runFor(100);
        try {
            // the first advertisement tells the address of beacon-1, the next ones its battery and serial number
            advert("C4:7C:8D:6A:00:01", "ORP-B1-42", 1, 1, 85, -60);
            advert("C4:7C:8D:6A:00:01", "ORP-B1-42", 1, 1, 85, -60);
            advert("C4:7C:8D:6A:00:09", "ORP-B9-7", 1, 9, 20, -60); // not a beacon of the site
            advert("C4:7C:8D:6A:00:09", "ORP-B9-7", 1, 9, 20, -60);
            // Two posts are awaited, one for batteries and one for serial numbers; beacon-9 is not
            // in the site's beacon list and adds neither.
            Loopers.waitFor("the posts", () -> SERVER.server().getBlePosts().size() >= 2);
        } finally {
            scan.stopScan();
            service.destroy();
        }
        // The posts go into a TreeSet of their string forms, so the check holds whatever order the
        // senders posted in, and an identical post sent twice counts once.
        Set<String> posted = new TreeSet<>();
        for (ContentServer.BlePost post : SERVER.server().getBlePosts()) {
            posted.add(post.toString());
        }
        // Only beacon-1 appears, with the battery value 85 passed to advert and the serial number
        // 42 from the last part of its name ORP-B1-42.
        assertEquals("[batteries demo-app/museum [{\"beaconId\":\"beacon-1\",\"batteryLevel\":85}],"
                + " serials demo-app/museum [{\"beaconId\":\"beacon-1\",\"serialNumber\":42}]]", posted.toString());
    }

    @Test
    public void sendersGoOnPostingAfterAStopAndAStart() throws Exception {
        ServiceController<BleScanService> service = BeaconRadio.bindableScanService();
        BleScan scan = siteScanPostingTo(SERVER);
        int before = SERVER.server().getBlePosts().size();
        scan.startScan(null);
        Loopers.runFor(100);
        // A stop at once followed by a start is the sequence under test: the senders must still
        // run after the second start.
        scan.stopScan();
        scan.startScan(null);
        Loopers.runFor(1000); // several periods of the senders pass with nothing to post
        try {
            advert("C4:7C:8D:6A:00:01", "ORP-B1-42", 1, 1, 85, -60);
            advert("C4:7C:8D:6A:00:01", "ORP-B1-42", 1, 1, 85, -60);
            Loopers.waitFor("the posts", () -> SERVER.server().getBlePosts().size() >= before + 2);
        } finally {
            scan.stopScan();
            service.destroy();
        }
    }

    @Test
    public void aBluetoothToggleRestartsOnlyARunningScan() {
        ServiceController<BleScanService> service = BeaconRadio.bindableScanService();
        // A BleScan that is never started exists beside the running one; the single bound
        // connection after the toggle shows it does not bind.
        new BleScan(app); // never started
        BleScan scan = new BleScan(app);
        try {
            scan.startScan(null);
            toggleBluetooth();
            assertEquals("the running scan, bound again", 1, shadowOf(app).getBoundServiceConnections().size());
            scan.stopScan();
            toggleBluetooth();
            // After stopScan, a toggle leaves no connection bound, so only a running scan is
            // restarted.
            assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        } finally {
            scan.stopScan();
            service.destroy();
        }
    }

    /** A scan of the sample site whose battery and serial-number senders post to the server every 300 ms. */
    private BleScan siteScanPostingTo(ContentServerRule server) throws Exception {
        APIClient client = APIClient.getInstance(app);
        client.setApiBaseUrl(server.base() + "api");
        client.setProjectId("demo-app");
        client.setSiteId("museum");
        return new BleScan(app, sample("zones", new TypeToken<List<Zone>>() { }), sample("triggers", new TypeToken<List<Trigger>>() { }),
                sample("beacons", new TypeToken<List<Beacon>>() { }), 3600000, 0, 120000, 300, 300);
    }

    private void toggleBluetooth() {
        // OFF and then ON are broadcast as ACTION_STATE_CHANGED, with 50 ms of looper time after
        // each so the paused looper delivers it before the next.
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            Loopers.runFor(50);
        }
    }

    /**
     * Ignores all four service events, for the tests that drive BleScanService directly without a
     * BleScan.
     */
    private static final BleScanServiceCallBack IGNORED = new BleScanServiceCallBack() {
        public void onSuccessStartScan() { }
        public void onErrorStartScan(String msg) { }
        public void onScanServiceDestroyed() { }
        public void onScanServiceTimedOut() { }
    };

    @Test
    public void aRestartedServiceKnowsTheLastMatch() throws Exception {
        // Built and created directly instead of bound, then given the sample site through setData
        // before startScan.
        ServiceController<BleScanService> controller = org.robolectric.Robolectric.buildService(BleScanService.class).create();
        BleScanService service = controller.get();
        service.setData(sample("zones", new TypeToken<List<Zone>>() { }), sample("beacons", new TypeToken<List<Beacon>>() { }),
                sample("triggers", new TypeToken<List<Trigger>>() { }), new HashMap<>(), new HashMap<>());
        service.startScan(IGNORED);
        try {
            advert("C4:7C:8D:6A:00:01", "ORP-B1-42", 1, 1, 85, -60); // beacon-1 of the site
        } finally {
            controller.destroy();
        }
        // A freshly built service reports isInSite, so the match of beacon-1 heard by the
        // destroyed instance is kept beyond that instance.
        assertTrue(org.robolectric.Robolectric.buildService(BleScanService.class).create().get().isInSite());
    }

    @Test
    public void onlyTheLastZoneChangeWithinThePingPongDelayIsApplied() throws Exception {
        // Records "action id" for each broadcast that carries a trigger id; broadcasts without one
        // are skipped.
        List<String> changes = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra(BleScan.INTENT_EXTRA_TRIGGER_ID);
                if (id != null) {
                    changes.add(intent.getStringExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION) + " " + id);
                }
            }
        }, new IntentFilter(BleScan.BROADCAST_ACTION_FILTER));
        Gson gson = new Gson();
        // Two zones, each with one beacon whose single reading at -70 or stronger (countIn 1)
        // enters it; Gson's fromJson accepts the single-quoted JSON.
        List<Zone> zones = gson.fromJson("[{'id':'hall'},{'id':'shop'}]", new TypeToken<List<Zone>>() { }.getType());
        List<Trigger> triggers = gson.fromJson("[{'idZone':'hall','triggerInAction':'ENTERING','triggerOutAction':'LEAVING',"
                + "'configBeacons':[{'idBeacon':'beacon-1','rssiIn':-70,'rssiOut':-85,'countIn':1}]},"
                + "{'idZone':'shop','triggerInAction':'ENTERING','triggerOutAction':'LEAVING',"
                + "'configBeacons':[{'idBeacon':'beacon-2','rssiIn':-70,'rssiOut':-85,'countIn':1}]}]", new TypeToken<List<Trigger>>() { }.getType());
        ServiceController<BleScanService> controller = org.robolectric.Robolectric.buildService(BleScanService.class).create();
        BleScanService service = controller.get();
        service.setData(zones, sample("beacons", new TypeToken<List<Beacon>>() { }), triggers, new HashMap<>(), new HashMap<>());
        // With a 1000 ms delay, the test expects no current zone before the delay has passed and
        // then only the last candidate, the shop.
        service.setTimeoutPingPong(1000);
        service.startScan(IGNORED);
        try {
            advert("C4:7C:8D:6A:00:01", "ORP-B1-42", 1, 1, 85, -60); // the hall...
            advert("C4:7C:8D:6A:00:02", "ORP-B2-43", 1, 2, 85, -60); // ...and at once the shop
            Loopers.runFor(300);
            assertNull("changed before the delay", service.getCurrentZoneId());
            Loopers.waitFor("the zone change", () -> service.getCurrentZoneId() != null);
            Loopers.runFor(300);
            // One change only: the hall, heard first, never fires because the shop replaced it
            // within the delay, and the extra 300 ms gives a late broadcast time to arrive before
            // the check.
            assertEquals("[ENTERING_AREA shop]", changes.toString());
        } finally {
            controller.destroy();
        }
    }
}
