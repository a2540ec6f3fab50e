/*
 * Stand-in for ScanningStrategy of the Ubudu beacon SDK (com.ubudu.beacon), which no package
 * registry reachable by this project serves (it came from the vendor's own repository). Written
 * from this app's callers only, not from the SDK's source.
 *
 * What it does: holds the scan timing and RSSI settings given to
 * UbuduIndoorLocationManager.setBeaconScanningStrategy. The stand-in scans nothing, so nothing
 * reads them. Each setter returns this, for chaining.
 */
package com.ubudu.beacon;

public class ScanningStrategy {

    private int foregroundRangingScanPeriod;
    private int foregroundRangingBetweenScanPeriod;
    private int backgroundRangingScanPeriod;
    private int backgroundRangingBetweenScanPeriod;
    private int rssiThreshold;

    public ScanningStrategy setForegroundRangingScanPeriod(int period) {
        foregroundRangingScanPeriod = period;
        return this;
    }

    public ScanningStrategy setForegroundRangingBetweenScanPeriod(int period) {
        foregroundRangingBetweenScanPeriod = period;
        return this;
    }

    public ScanningStrategy setBackgroundRangingScanPeriod(int period) {
        backgroundRangingScanPeriod = period;
        return this;
    }

    public ScanningStrategy setBackgroundRangingBetweenScanPeriod(int period) {
        backgroundRangingBetweenScanPeriod = period;
        return this;
    }

    public ScanningStrategy setRssiThreshold(int threshold) {
        rssiThreshold = threshold;
        return this;
    }
}
