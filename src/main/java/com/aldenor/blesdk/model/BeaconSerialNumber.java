package com.aldenor.blesdk.model;

/**
 * Serial number read from a beacon name, posted to the API and cached by Gson:
 * {"beaconId", "serialNumber"}. The serial number stays null until a reading arrives.
 */
public class BeaconSerialNumber {

    private String beaconId;
    private Integer serialNumber;

    public Integer getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }
}
