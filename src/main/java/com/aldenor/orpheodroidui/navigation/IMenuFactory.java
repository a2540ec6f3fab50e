/*
 * Contract for filling a menu from the current application's configuration.
 */
package com.aldenor.orpheodroidui.navigation;

import android.content.Context;
import android.view.Menu;

public interface IMenuFactory {

    void createMenu(Menu menu, Context context, OrpheoActionBar mActionBar);

}
