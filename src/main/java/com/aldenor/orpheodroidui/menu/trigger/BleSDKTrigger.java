package com.aldenor.orpheodroidui.menu.trigger;

/**
 * BleSDKTrigger class is used to describe the data structure of the Menu trigger.
 */

public class BleSDKTrigger extends Trigger {
    public String triggerId;
    public String triggerAction;
    public String zoneId;
    /**
     * Unlike the other trigger types, keycodeBLE has no -1 default here, so it starts at 0.
     */
    public int keycodeBLE;
}
