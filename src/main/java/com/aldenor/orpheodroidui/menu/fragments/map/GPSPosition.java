package com.aldenor.orpheodroidui.menu.fragments.map;

/**
 * A GPS position in degrees. The constructor takes the longitude first, then the latitude.
 */
public class GPSPosition {

    private double longitude;
    private double latitude;

    public GPSPosition(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
