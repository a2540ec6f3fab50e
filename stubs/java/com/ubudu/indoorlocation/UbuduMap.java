/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: the map in use (UbuduIndoorLocationManager.getMap): an id, a floor index and its
 * zones.
 */
package com.ubudu.indoorlocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UbuduMap {

    private final String id;
    private final int floorIndex;
    private final List<UbuduZone> zones;

    public UbuduMap(String id, int floorIndex, List<UbuduZone> zones) {
        this.id = id;
        this.floorIndex = floorIndex;
        this.zones = Collections.unmodifiableList(new ArrayList<>(zones));
    }

    /**
     * The zones that contain the point, in the order the map lists them; an empty list when none
     * does.
     */
    public List<UbuduZone> getZonesForPosition(UbuduCoordinates2D point) {
        List<UbuduZone> result = new ArrayList<>();
        for (UbuduZone zone : zones) {
            if (zone.contains(point)) {
                result.add(zone);
            }
        }
        return result;
    }

    String getId() {
        return id;
    }

    int getFloorIndex() {
        return floorIndex;
    }
}
