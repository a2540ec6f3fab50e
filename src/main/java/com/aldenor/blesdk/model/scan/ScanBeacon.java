package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.BeaconConfig;

/**
 * Reading counters of one beacon of a ScanTrigger. A reading in resets the out count and a
 * reading out resets the in count, so each count holds readings in a row.
 */
public class ScanBeacon {

    private String id;
    private int countInThreshold;
    private int countOutThreshold;
    private int countIn = 0;
    private int countOut = 0;

    /**
     * Takes the beacon id and the thresholds from the config. A threshold below 1 counts as 1.
     */
    ScanBeacon(BeaconConfig config) {
        this.id = config.getIdBeacon();
        this.countInThreshold = Math.max(1, config.getCountIn());
        this.countOutThreshold = Math.max(1, config.getCountOut());
    }

    /**
     * The beacon id, as in BeaconConfig.getIdBeacon.
     */
    public String getId() {
        return id;
    }

    public void addCountIn() {
        countIn++;
        countOut = 0;
    }

    public void addCountOut() {
        countOut++;
        countIn = 0;
    }

    public void clearCount() {
        countIn = 0;
        countOut = 0;
    }

    boolean isInRange() {
        return countIn >= countInThreshold;
    }

    boolean isOutOfRange() {
        return countOut >= countOutThreshold;
    }
}
