package com.aldenor.blesdk;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanTrigger;
import com.aldenor.blesdk.triggering.Triggering;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The zone triggers of the BLE SDK count a beacon's readings in and out against the trigger's thresholds.
 * Sample triggers (stubs/server/data/ble): beacon-1 -> zone-1 (in >= -70 twice, out < -85 twice, demo-en and
 * demo-fr); beacon-2 -> zone-2 (in >= -65 twice, out < -80 three times, demo-en only).
 */
@RunWith(RobolectricTestRunner.class)
public class TriggeringTest {

    private final Triggering triggering;

    public TriggeringTest() throws Exception {
        List<Beacon> beacons = BeaconRadio.sample("beacons", new TypeToken<List<Beacon>>() { });
        HashMap<String, List<ScanTrigger>> byBeacon = new HashMap<>();
        for (Trigger trigger : BeaconRadio.sample("triggers", new TypeToken<List<Trigger>>() { })) {
            byBeacon.put(trigger.getConfigBeacons().get(0).getIdBeacon(), new ArrayList<>(Collections.singletonList(new ScanTrigger(trigger, beacons))));
        }
        triggering = new Triggering(RuntimeEnvironment.getApplication(), BeaconRadio.sample("zones", new TypeToken<List<Zone>>() { }), byBeacon);
    }

    /** The actions of the readings of this beacon, "ENTERING_AREA zone-1" ..., the last reading's ones. */
    private String read(String beacon, String tour, int... rssis) {
        List<Triggering.TriggerAction> actions = null;
        for (int rssi : rssis) {
            actions = triggering.processBeacon(beacon, rssi, new byte[0], tour);
        }
        StringBuilder text = new StringBuilder();
        for (Triggering.TriggerAction action : actions) {
            text.append(action.action).append(' ').append(action.zoneId);
        }
        return text.toString();
    }

    @Test
    public void aZoneIsEnteredAfterCountInStrongReadingsAndLeftAfterCountOutWeakOnes() {
        assertEquals("", read("beacon-2", "demo-en", -60));
        // a reading between the thresholds counts neither way: 2 readings at -65 or more
        assertEquals("ENTERING_AREA zone-2", read("beacon-2", "demo-en", -70, -65));
        triggering.setTriggersTriggeredForZoneId("zone-2"); // the service entered it: no more entering
        assertEquals("", read("beacon-2", "demo-en", -60, -81, -81, -60, -81, -80, -81));
        assertEquals("LEAVING_AREA zone-2", read("beacon-2", "demo-en", -81)); // 3 in a row below -80
    }

    @Test
    public void aTriggerFiresOnlyInItsToursAndForKnownBeacons() {
        assertEquals("", read("beacon-2", "demo-fr", -60, -60));
        assertEquals("ENTERING_AREA zone-1", read("beacon-1", "demo-fr", -60, -60));
        assertEquals("ENTERING_AREA zone-2", read("beacon-2", null, -60, -60)); // no current tour: every tour
        assertNull(triggering.processBeacon("b9407f30-f5f8-466e-aff9-25556b57fe6d-1-9", -40, new byte[0], "demo-en"));
    }
}
