package com.aldenor.blesdk.model;

/**
 * Battery level read from a beacon, posted to the API and cached by Gson:
 * {"beaconId", "batteryLevel"}. The level stays null until a reading arrives.
 */
public class BeaconBattery {

    private String beaconId;
    private Integer batteryLevel;

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }
}
