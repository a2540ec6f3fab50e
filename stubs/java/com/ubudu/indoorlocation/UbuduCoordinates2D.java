/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: a point in a map's flat (cartesian) coordinates.
 */
package com.ubudu.indoorlocation;

public class UbuduCoordinates2D {

    final double x;
    final double y;

    public UbuduCoordinates2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
