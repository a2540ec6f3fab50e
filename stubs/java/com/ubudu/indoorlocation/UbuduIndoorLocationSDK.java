/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: the entry point, one shared instance per process, holding the one location manager.
 */
package com.ubudu.indoorlocation;

import android.content.Context;
import android.util.Log;

public class UbuduIndoorLocationSDK {

    private static final String TAG = "UbuduIndoorLocationSDK";

    private static UbuduIndoorLocationSDK sharedInstance;

    private final UbuduIndoorLocationManager indoorLocationManager = new UbuduIndoorLocationManager();
    private String namespace;

    private UbuduIndoorLocationSDK() {
    }

    public static synchronized UbuduIndoorLocationSDK getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new UbuduIndoorLocationSDK();
        }
        return sharedInstance;
    }

    /**
     * For tests: forgets the shared instance, so the next getSharedInstance starts from a stopped
     * manager with no listeners and no map.
     */
    public static synchronized void resetSharedInstance() {
        sharedInstance = null;
    }

    public UbuduIndoorLocationManager getIndoorLocationManager() {
        return indoorLocationManager;
    }

    /**
     * Keeps the namespace (the vendor's id of the venue's data) and answers at once, on the
     * calling thread: success, or error for an empty namespace. No data is fetched: the map comes
     * from UbuduIndoorLocationManager.feedMap.
     */
    public void setNamespace(String namespace, UbuduResultListener listener) {
        if (namespace == null || namespace.length() == 0) {
            listener.error("Empty namespace");
            return;
        }
        this.namespace = namespace;
        Log.i(TAG, "namespace " + namespace);
        listener.success();
    }
}
