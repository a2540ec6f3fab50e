package com.aldenor.orpheodroidui.menu.trigger;

import com.aldenor.orpheodroidmodel.tourml.Stop;

/**
 * Trigger class is the base data structure of the Menu triggers: the stop to open, its keycode
 * (-1 when the stop has none) and whether it has fired and not yet re-armed.
 */

public class Trigger {
    public Stop stop;
    public int keycode = -1;
    public boolean isAlreadyTriggered = false;
}
