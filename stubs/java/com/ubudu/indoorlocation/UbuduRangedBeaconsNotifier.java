/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: the listener for every batch of beacons in range (see
 * UbuduIndoorLocationManager.feedRangedBeacons).
 */
package com.ubudu.indoorlocation;

import java.util.List;

public interface UbuduRangedBeaconsNotifier {

    void didRangeBeacons(List<ILBeacon> beacons);
}
