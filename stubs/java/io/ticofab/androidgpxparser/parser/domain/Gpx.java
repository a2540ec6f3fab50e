/*
 * Stand-in for Gpx of android-gpx-parser (io.ticofab.androidgpxparser.parser.domain), a library
 * that no package registry reachable by this project serves. Written from this app's callers
 * only, not from the library's source.
 *
 * What it does: the result of GPXParser.parse: the file's way points (<wpt>), in file order.
 */
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class Gpx {

    private final List<WayPoint> wayPoints;

    public Gpx(List<WayPoint> wayPoints) {
        this.wayPoints = wayPoints;
    }

    /**
     * The way points, in file order; an empty list when the file has none.
     */
    public List<WayPoint> getWayPoints() {
        return wayPoints;
    }
}
