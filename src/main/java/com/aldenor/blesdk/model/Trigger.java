package com.aldenor.blesdk.model;

import java.util.List;

/**
 * A zone trigger, parsed by Gson from the triggers JSON array: {"name", "idZone", "idTours": [..],
 * "triggerInAction", "triggerOutAction", "configBeacons": [BeaconConfig..]}. The actions are
 * "ENTERING" or "LEAVING", compared ignoring case. An empty idTours list applies to every tour.
 */
public class Trigger {

    private String name;
    private String idZone;
    private List<String> idTours;
    private String triggerInAction;
    private String triggerOutAction;
    private List<BeaconConfig> configBeacons;

    public Trigger() {
    }

    /**
     * Copies the fields of the given trigger, lists included by reference.
     */
    protected Trigger(Trigger trigger) {
        this.name = trigger.name;
        this.idZone = trigger.idZone;
        this.idTours = trigger.idTours;
        this.triggerInAction = trigger.triggerInAction;
        this.triggerOutAction = trigger.triggerOutAction;
        this.configBeacons = trigger.configBeacons;
    }

    public String getName() {
        return name;
    }

    public String getIdZone() {
        return idZone;
    }

    public List<String> getIdTours() {
        return idTours;
    }

    public String getTriggerInAction() {
        return triggerInAction;
    }

    public String getTriggerOutAction() {
        return triggerOutAction;
    }

    public List<BeaconConfig> getConfigBeacons() {
        return configBeacons;
    }
}
