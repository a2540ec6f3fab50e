package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.Trigger;

import java.util.ArrayList;
import java.util.List;

/**
 * A Trigger with the reading counters of its beacons, used while scanning.
 */
public class ScanTrigger extends Trigger {

    /**
     * One ScanBeacon per BeaconConfig whose beacon is in the known beacons. Never null.
     */
    public List<ScanBeacon> scanBeacons = new ArrayList<>();

    /**
     * Copies the trigger. A BeaconConfig whose idBeacon matches no beacon id gets no ScanBeacon.
     */
    public ScanTrigger(Trigger trigger, List<Beacon> beacons) {
        super(trigger);
        if (getConfigBeacons() != null && beacons != null) {
            for (BeaconConfig config : getConfigBeacons()) {
                for (Beacon beacon : beacons) {
                    if (config.getIdBeacon() != null && config.getIdBeacon().equals(beacon.getId())) {
                        scanBeacons.add(new ScanBeacon(config));
                        break;
                    }
                }
            }
        }
    }

    /**
     * True when one of the beacons has reached its in count.
     */
    public boolean isInRange() {
        for (ScanBeacon scanBeacon : scanBeacons) {
            if (scanBeacon.isInRange()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when one of the beacons has reached its out count and none has reached its in count.
     * Beacons with too few readings either way do not prevent it.
     */
    public boolean isOutOfRange() {
        boolean out = false;
        for (ScanBeacon scanBeacon : scanBeacons) {
            if (scanBeacon.isInRange()) {
                return false;
            }
            if (scanBeacon.isOutOfRange()) {
                out = true;
            }
        }
        return out;
    }
}
