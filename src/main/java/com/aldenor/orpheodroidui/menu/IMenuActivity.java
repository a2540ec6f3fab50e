package com.aldenor.orpheodroidui.menu;

/**
 * Extends IMenuActivityCallback with action bar updating
 */
public interface IMenuActivity extends IMenuActivityCallback{

    /**
     * Lets the host activity redraw its action bar on demand.
     */
    void updateActionBar();

}
