/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: the answer to UbuduIndoorLocationManager.start.
 */
package com.ubudu.indoorlocation;

public interface UbuduStartCallback {

    void onSuccess();

    void onFailure();

    /** Called when the SDK restarts itself after new map data; the stand-in never does. */
    void onRestartedAfterContentAutoUpdated();
}
