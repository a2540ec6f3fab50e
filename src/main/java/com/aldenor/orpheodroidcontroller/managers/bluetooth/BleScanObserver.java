package com.aldenor.orpheodroidcontroller.managers.bluetooth;

/**
 * Receives each scan result: the device address and its signal strength in dBm.
 */
public interface BleScanObserver {

    void onScanResult(int rssi, String address);
}
