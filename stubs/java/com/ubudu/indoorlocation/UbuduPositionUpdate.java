/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: one position of the user, as delivered to UbuduIndoorLocationDelegate.positionChanged.
 */
package com.ubudu.indoorlocation;

public class UbuduPositionUpdate {

    private final UbuduPoint closestNavigablePoint;

    public UbuduPositionUpdate(UbuduPoint closestNavigablePoint) {
        this.closestNavigablePoint = closestNavigablePoint;
    }

    public UbuduPoint getClosestNavigablePoint() {
        return closestNavigablePoint;
    }
}
