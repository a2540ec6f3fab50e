package com.aldenor.orpheodroidui.menu.trigger;

import com.aldenor.orpheodroidui.menu.fragments.map.GPSPosition;

/**
 * GPSTrigger class is used to describe the data structure of the Menu trigger: a circle around a
 * GPS position. It fires inside innerRadius and re-arms beyond outerRadius (both in meters).
 */

public class GPSTrigger extends Trigger {
    public GPSPosition position;
    public double innerRadius;
    public double outerRadius;
}
