/*
 * Lazily created singleton that runs a Bluetooth Low Energy scan and forwards each result, as RSSI
 * and device address, to every registered BleScanObserver. The constructor builds only one
 * callback, chosen by SDK level: a ScanCallback on API 21 and later, a LeScanCallback below it.
 * startScan and stopScan branch on the same SDK test, so stopping passes the very callback object
 * used to start, which is what the platform needs to end that scan. A disabled adapter is reported
 * to callers by exception, while a missing manager or adapter is only logged.
 */
package com.aldenor.orpheodroidcontroller.managers.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
public class BleScanManager {

    private static final String TAG = "BleScanManager";
    /**
     * Created on the first getInstance call and held in a static field, so observers and the
     * callback object persist across later calls.
     */
    private static BleScanManager instance;

    /**
     * Duplicates are allowed: an observer added twice is notified twice, and each removeObserver
     * call drops one occurrence.
     */
    private List<BleScanObserver> observers = new ArrayList<>();

    //Sdk version <21
    private BluetoothAdapter.LeScanCallback scanCallback;
    //Sdk version >= 21
    private ScanCallback leScanCallback;

    private BleScanManager() {

        // Exactly one of the two callback fields is set here; the other stays null for the life of
        // the instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new ScanCallback() {
                @SuppressLint("NewApi")
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    String address = result.getDevice().getAddress();
                    int rssi = result.getRssi();
                    Log.d(TAG, "onScanResult " + address + " / " + rssi);
                    notifyObserverScanResult(rssi, address);
                }
            };
        } else {
            scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String address = device.getAddress();
                    Log.d(TAG, "onScanResult " + address + " / " + rssi);
                    notifyObserverScanResult(rssi, address);
                }
            };
        }
    }

    public static BleScanManager getInstance() {

        if (instance == null) {
            instance = new BleScanManager();
        }

        return instance;
    }

    /**
     * Needs a Context only to reach the Bluetooth system service; calling it again before stopScan
     * starts another scan with the same callback.
     */
    public void startScan(Context context) throws BluetoothDisabledException {

        Log.d(TAG, "Starting bluetooth scan...");

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {

            Log.e(TAG, "Unable to initialize BluetoothManager");

        } else {

            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {

                Log.e(TAG, "Unable to get BluetoothAdapter");

            } else if (!bluetoothAdapter.isEnabled()) {

                // This is the only case the caller hears about; a missing manager or adapter just
                // returns after logging.
                throw new BluetoothDisabledException();

            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // Low-latency mode reports results fastest at the cost of more power; passing
                    // null as the filter list in the next call reports every advertising device.
                    ScanSettings scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();

                    bluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSettings, leScanCallback);

                } else {

                    // Pre-Lollipop path uses the adapter's legacy scan call with the
                    // LeScanCallback built in the constructor.
                    bluetoothAdapter.startLeScan(scanCallback);
                }
            }
        }
    }

    public void stopScan(Context context) {
        Log.d(TAG, "Stopping bluetooth scan...");

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {

            Log.e(TAG, "Unable to initialize BluetoothManager");

        } else {

            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {

                Log.e(TAG, "Unable to get BluetoothAdapter");

            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // getBluetoothLeScanner returns null when Bluetooth is off, so the stop is
                    // skipped in that case.
                    if(bluetoothAdapter.getBluetoothLeScanner() != null){
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
                    }

                } else {
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
            }
        }
    }

    /**
     * Observers registered here receive results from any scan running now or started later.
     */
    public void addObserver(BleScanObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(BleScanObserver observer) {
        observers.remove(observer);
    }

    /**
     * The list is iterated directly, so observers must not add or remove observers from inside
     * onScanResult.
     */
    private void notifyObserverScanResult(int rssi, String address) {
        for (BleScanObserver observer : observers) {
            observer.onScanResult(rssi, address);
        }
    }
}
