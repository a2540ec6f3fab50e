package com.aldenor.orpheodroidui.menu.trigger;

/**
 * InfraredTrigger class is used to describe the data structure of the Menu trigger.
 */

public class InfraredTrigger extends Trigger {
    public int timecode = 0;
    public long timestamp = 0;
    /**
     * Starts at -1, while timecode and timestamp start at 0.
     */
    public int keycodeIR = -1;
}
