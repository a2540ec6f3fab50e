package com.aldenor.orpheodroidui.menu.fragments.map;

/**
 * A position on the map image. Read from the marker assets it is in percent (0-100, origin at the
 * bottom-left); once the marker is on the map it holds pixels.
 */
public class XYPosition {
    public double x;
    public double y;

    public XYPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
