package com.aldenor.blesdk.model;

/**
 * How one beacon of a trigger is read, parsed by Gson inside a trigger:
 * {"idBeacon", "rssiIn", "rssiOut", "countIn", "countOut"}. A reading at or above rssiIn counts
 * in, a reading below rssiOut counts out. countIn (countOut) readings in a row are needed to be
 * in (out) of range. Both counts default to 2 when absent, like ble_rssi_in_count and
 * ble_rssi_out_count of the older BLE triggering.
 */
public class BeaconConfig {

    private String idBeacon;
    private int rssiIn;
    private int rssiOut;
    private int countIn = 2;
    private int countOut = 2;

    public String getIdBeacon() {
        return idBeacon;
    }

    public int getRssiIn() {
        return rssiIn;
    }

    public int getRssiOut() {
        return rssiOut;
    }

    public int getCountIn() {
        return countIn;
    }

    public int getCountOut() {
        return countOut;
    }
}
