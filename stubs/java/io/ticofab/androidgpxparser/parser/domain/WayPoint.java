/*
 * Stand-in for WayPoint of android-gpx-parser (io.ticofab.androidgpxparser.parser.domain), a
 * library that no package registry reachable by this project serves. Written from this app's
 * callers only, not from the library's source.
 *
 * What it does: one <wpt> of a GPX file, with the latitude and longitude (decimal degrees) read
 * from its lat and lon attributes.
 */
package io.ticofab.androidgpxparser.parser.domain;

public class WayPoint {

    private final Double latitude;
    private final Double longitude;

    public WayPoint(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
