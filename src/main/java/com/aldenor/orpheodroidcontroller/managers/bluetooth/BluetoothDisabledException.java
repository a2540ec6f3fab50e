package com.aldenor.orpheodroidcontroller.managers.bluetooth;

/**
 * Thrown by BleScanManager.startScan when the Bluetooth adapter is present but disabled.
 */
public class BluetoothDisabledException extends Exception {

    private static final long serialVersionUID = 1L;

    public BluetoothDisabledException() {
        super("Bluetooth is disabled");
    }
}
