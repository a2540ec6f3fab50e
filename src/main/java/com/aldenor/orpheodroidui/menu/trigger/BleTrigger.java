package com.aldenor.orpheodroidui.menu.trigger;

/**
 * BleTrigger class is used to describe the data structure of the Menu trigger.
 */

public class BleTrigger extends Trigger {
    public int rssiInCount, rssiIn, rssiOutCount, rssiOut, rssiInCountStack = 0, rssiOutCountStack = 0;
    public String macAddress;
    /**
     * Starts at -1, while the int fields above all start at 0.
     */
    public int keycodeBLE = -1;
}
