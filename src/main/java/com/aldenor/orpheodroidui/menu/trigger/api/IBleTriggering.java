/*
 * Contract for BLE triggering: an asynchronous callback that fetches the remote zone, beacon and
 * trigger configuration, plus access to the BleScan that tracks the current zone and tour.
 */
package com.aldenor.orpheodroidui.menu.trigger.api;

import android.content.Context;

import com.aldenor.blesdk.BleScan;

public interface IBleTriggering {

    void recoverConfig(Context context, RecoverBleTriggeringConfigHandler recoverBleTriggeringConfigHandler);
    String getLastCurrentZoneId();
    void setCurrentTourId(String tourId);
    void setBleScan(BleScan bleScan);
    BleScan getBleScan();

    abstract class RecoverBleTriggeringConfigHandler {
        public abstract void onRecoverSuccess(String zones, String triggers, String beacons);
        public abstract void onRecoverError();
    }
}
