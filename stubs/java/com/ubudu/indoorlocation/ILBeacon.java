/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: one beacon in range: its major and minor numbers and its signal strength (dBm).
 */
package com.ubudu.indoorlocation;

public class ILBeacon {

    private final int major;
    private final int minor;
    private final int rssi;

    public ILBeacon(int major, int minor, int rssi) {
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }
}
