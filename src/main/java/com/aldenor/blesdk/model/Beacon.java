package com.aldenor.blesdk.model;

/**
 * An iBeacon of the site, parsed by Gson from the beacons JSON array:
 * {"id", "uuid", "major", "minor"}. The uuid is the 8-4-4-4-12 text form, compared ignoring case.
 */
public class Beacon {

    private String id;
    private String uuid;
    private int major;
    private int minor;

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
