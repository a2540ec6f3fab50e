/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: the listener for location events, called on the main thread. The stand-in calls
 * mapChanged (feedMap), positionChanged and zonesChanged (feedPosition) and beaconsUpdated
 * (feedRangedBeacons); the other methods are never called.
 */
package com.ubudu.indoorlocation;

import java.util.List;

public interface UbuduIndoorLocationDelegate {

    void beaconsUpdated(List<ILBeacon> beacons);

    void mapChanged(String mapId, int floorIndex);

    /** The zones at the new position, when they differ from those at the previous one. */
    void zonesChanged(List<UbuduZone> zones);

    void positionChanged(UbuduPositionUpdate position);

    void movementChanged(boolean isMoving);

    void closestZoneChanged(UbuduPositionUpdate position);

    void closestNavigablePointChanged(UbuduPositionUpdate position);

    void closestBeaconChanged(UbuduPositionUpdate position);
}
