package com.aldenor.blesdk.service;

/**
 * Events of a BleScanService scan. onScanServiceTimedOut is called from a background thread.
 */
public interface BleScanServiceCallBack {

    /**
     * The scan has started.
     */
    void onSuccessStartScan();

    /**
     * The scan could not start.
     *
     * @param msg the reason
     */
    void onErrorStartScan(String msg);

    /**
     * The scan service has been destroyed.
     */
    void onScanServiceDestroyed();

    /**
     * No configured beacon has been seen for the restart timeout.
     */
    void onScanServiceTimedOut();
}
