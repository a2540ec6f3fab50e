package com.aldenor.orpheodroidui.menu;

/**
 * Implemented by the menu fragments that draw their own state (title, back button) into the shared
 * OrpheoActionBar of the hosting activity.
 */
public interface IMenuActionBar {

    /**
     * Redraws the action bar for this fragment. Fragments check themselves whether they are the
     * one on screen before touching it.
     */
    void updateActionBar();
}
