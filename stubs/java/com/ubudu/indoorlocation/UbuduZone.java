/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: a named zone of a map, a rectangle in the map's cartesian coordinates (edges
 * included). Zones compare by identity.
 */
package com.ubudu.indoorlocation;

public class UbuduZone {

    private final String name;
    private final double left;
    private final double top;
    private final double right;
    private final double bottom;

    public UbuduZone(String name, double left, double top, double right, double bottom) {
        this.name = name;
        this.left = Math.min(left, right);
        this.top = Math.min(top, bottom);
        this.right = Math.max(left, right);
        this.bottom = Math.max(top, bottom);
    }

    public String getName() {
        return name;
    }

    boolean contains(UbuduCoordinates2D point) {
        return point.x >= left && point.x <= right && point.y >= top && point.y <= bottom;
    }
}
