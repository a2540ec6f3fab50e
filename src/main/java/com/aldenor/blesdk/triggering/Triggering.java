/*
 * Maps each scanned beacon to the triggers registered for its address and turns RSSI readings into
 * zone entering or leaving actions. processBeacon looks up the beacon's triggers and runs
 * processTrigger on each one. processTrigger updates the matching ScanBeacon's in and out
 * counters, then uses the trigger's range state and the shared triggersTriggered list to choose
 * its in action, its out action or nothing. Only setTriggersTriggeredForZoneId and
 * clearTriggersTriggeredForZoneId change that list, so callers mark a zone after acting on an in
 * action and clear it to re-arm it.
 */
package com.aldenor.blesdk.triggering;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBeacon;
import com.aldenor.blesdk.model.scan.ScanTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Triggering {

    private List<Zone> mZones = new ArrayList<>();
    /**
     * Keyed by beacon device address; the zone methods below walk every list in it to find
     * triggers by zone id.
     */
    private HashMap<String, List<ScanTrigger>> mMappingBeaconTriggers = new HashMap<>();
    private Context context;

    // List of Triggers that triggered zone notification
    private List<ScanTrigger> triggersTriggered = new ArrayList<>();

    /**
     * Stores the given list and map references as they are, so later changes the caller makes to
     * the map are seen here.
     */
    public Triggering(Context context,
                      List<Zone> mZones,
                      HashMap<String, List<ScanTrigger>> mMappingBeaconTriggers) {
        this.context = context;
        this.mZones = mZones;
        this.mMappingBeaconTriggers = mMappingBeaconTriggers;
    }



    /**
     * Result of one trigger decision: the trigger's zone and whether to treat it as entering or
     * leaving.
     */
    public class TriggerAction {
        public BleScan.ACTION action;
        public String zoneId;

        public TriggerAction(String zoneId, BleScan.ACTION action) {
            this.zoneId = zoneId;
            this.action = action;
        }
    }


    /**
     * Returns null both when the address has no registered triggers and when any exception
     * escapes, and an empty list when triggers exist but none fire, so callers must handle both
     * null and empty.
     */
    public List<TriggerAction> processBeacon(String deviceAddress,
                                          int rssi,
                                          byte[] rawData,
                                          String tourId) {
        try {
            List<ScanTrigger> triggers = mMappingBeaconTriggers.get(deviceAddress);

            if (triggers == null) {
                return null;
            }

            List<TriggerAction> actions = new ArrayList<>();
            // Each trigger is evaluated on its own, so one reading can yield several actions, one
            // per firing trigger.
            for (ScanTrigger t : triggers) {
                TriggerAction ta = processTrigger(deviceAddress, t, rssi, tourId);
                if (ta != null) {
                    actions.add(ta);
                }
            }
            return actions;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private TriggerAction processTrigger(String deviceAddress,
                                         ScanTrigger t,
                                         int rssi,
                                         String tourId) {
        //Looking for beacon in trigger
        ScanBeacon sb = null;
        if (t.scanBeacons != null) {
            // There is no break: if several entries share the address, the last one is used.
            for (ScanBeacon scanBeacon : t.scanBeacons) {

                if (scanBeacon.getId().equals(deviceAddress)) {
                    sb = scanBeacon;
                }
            }
        }

        // A trigger that doesn't list this beacon, or has no beacon configs, is ignored without
        // touching any counter.
        if(sb==null)
            return null;

        if (t.getConfigBeacons() == null ||t.getConfigBeacons().size()==0)
            return null;

        //Looking for config
        for (BeaconConfig beaconConfig : t.getConfigBeacons()) {

            if (beaconConfig.getIdBeacon().equals(sb.getId())) {

                // Readings between the two thresholds change neither counter; with rssiIn -70 and
                // rssiOut -85, -60 counts in, -90 counts out and -80 counts nothing.
                if (rssi >= beaconConfig.getRssiIn()) {
                    // Inside API detection zone
                    sb.addCountIn();
                }
                else if (rssi < beaconConfig.getRssiOut()) {
                    // Outside API detection zone
                    sb.addCountOut();
                }

            }

        }

        // processTrigger never adds t to triggersTriggered itself, so until
        // setTriggersTriggeredForZoneId marks its zone, every in-range reading returns the in
        // action again.
        if (t.isInRange() && !triggersTriggered.contains(t)) {

            String name = t.getName();
            if (name != null && name.length()>0) {
                sendDebugMessage("Trigger : " + t.getIdZone() + "("+name+")" + " is in range");
            }
            else {
                sendDebugMessage("Trigger : " + t.getIdZone() + " is in range");
            }

            // The tour filter applies only when both a current tour and the trigger's tour list
            // are given; otherwise every tour passes.
            if (tourId != null &&
                    t.getIdTours() != null && t.getIdTours().size() > 0) {

                boolean noCorrespondingTour = true;
                for (String stopTour : t.getIdTours()) {

                    if (stopTour == null) {
                        continue;
                    }
                    // This is a substring test, not equality: with tourId "12,15", a stop tour of
                    // "15" matches and so does "2".
                    if (tourId != null && tourId.contains(stopTour)) {
                        noCorrespondingTour = false;
                    }

                }

                if (noCorrespondingTour) {
                    sendDebugMessage("Trigger filtered by current Tour. SKIP TRIGGERING");
                    return null;
                }

            }

            // An action string other than ENTERING or LEAVING falls through and yields null.
            if (t.getTriggerInAction().equalsIgnoreCase("ENTERING")) {
                return new TriggerAction(t.getIdZone(), BleScan.ACTION.ENTERING_AREA);
            }
            if (t.getTriggerInAction().equalsIgnoreCase("LEAVING")) {
                return new TriggerAction(t.getIdZone(), BleScan.ACTION.LEAVING_AREA);
            }
        } else if (triggersTriggered.contains(t) && t.isOutOfRange()) {

            // The out action fires only for a trigger already marked as triggered, and firing does
            // not unmark it.
            if (t.getTriggerOutAction().equalsIgnoreCase("ENTERING")) {

                return new TriggerAction(t.getIdZone(), BleScan.ACTION.ENTERING_AREA);
            }
            if (t.getTriggerOutAction().equalsIgnoreCase("LEAVING")) {
                return new TriggerAction(t.getIdZone(), BleScan.ACTION.LEAVING_AREA);
            }
        }

        return null;
    }

    /**
     * Sends the text both to logcat and as a broadcast with BleScan.BROADCAST_ACTION_FILTER,
     * carried in the INTENT_EXTRA_DEBUG_MESSAGE extra.
     */
    public void sendDebugMessage(String str) {
        Log.d("DEBUG", "" + str);
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE, str);
        context.sendBroadcast(intent);
    }

    /**
     * Marks every trigger of the zone across all beacons, so none of them fires its in action
     * again, and each can fire its out action once it is out of range.
     */
    public void setTriggersTriggeredForZoneId(String idZone) {
        sendDebugMessage("setTriggersTriggeredForZoneId for zone " + idZone);
        for (List<ScanTrigger> triggers : mMappingBeaconTriggers.values()) {
            for (ScanTrigger t : triggers) {
                if (t.getIdZone().equals(idZone)) {
                    triggersTriggered.add(t);
                }
            }
        }
    }

    /**
     * Removes the zone's triggers from the triggered list and resets the counts of all their
     * beacons, so range detection starts again from zero.
     */
    public void clearTriggersTriggeredForZoneId(String idZone) {
        sendDebugMessage("clearTriggered for zone " + idZone);
        for (List<ScanTrigger> triggers : mMappingBeaconTriggers.values()) {
            for (ScanTrigger t : triggers) {
                if (t.getIdZone().equals(idZone)) {
                    triggersTriggered.remove(t);
                    for(ScanBeacon beacon : t.scanBeacons) {
                        beacon.clearCount();
                    }
                }
            }
        }
    }
}
