/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: a place on the map (the closest navigable point of a position update).
 */
package com.ubudu.indoorlocation;

public class UbuduPoint {

    private final UbuduCoordinates2D cartesianCoordinates;

    public UbuduPoint(UbuduCoordinates2D cartesianCoordinates) {
        this.cartesianCoordinates = cartesianCoordinates;
    }

    public UbuduCoordinates2D getCartesianCoordinates() {
        return cartesianCoordinates;
    }
}
