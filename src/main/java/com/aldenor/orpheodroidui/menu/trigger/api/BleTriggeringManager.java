package com.aldenor.orpheodroidui.menu.trigger.api;

import android.content.Context;

import com.aldenor.blesdk.BleScan;

/**
 * Holds the BleScan started by the loading screen, so that the action bar, the tours screens and
 * the triggering activity reach the same scan. Zone and tour queries go through that scan.
 */
public class BleTriggeringManager implements IBleTriggering {

    private static BleTriggeringManager instance;

    private BleScan bleScan;

    public static synchronized BleTriggeringManager getInstance() {
        if (instance == null) {
            instance = new BleTriggeringManager();
        }
        return instance;
    }

    private BleTriggeringManager() {
    }

    /**
     * The configuration is fetched and stored by BleTriggeringV2.
     */
    @Override
    public void recoverConfig(Context context, RecoverBleTriggeringConfigHandler handler) {
        new BleTriggeringV2().recoverConfig(context, handler);
    }

    /**
     * Null while no scan is held.
     */
    @Override
    public String getLastCurrentZoneId() {
        if (bleScan != null)
            return bleScan.getCurrentZoneId();
        return null;
    }

    @Override
    public void setCurrentTourId(String tourId) {
        if (bleScan != null) {
            bleScan.setCurrentTourId(tourId);
        }
    }

    @Override
    public void setBleScan(BleScan bleScan) {
        this.bleScan = bleScan;
    }

    @Override
    public BleScan getBleScan() {
        return bleScan;
    }
}
