/*
 * Shows a fixed layout for a stop that could not be resolved. When this is the current fragment,
 * it sets the action bar title and hides the back button.
 */
package com.aldenor.orpheodroidui.menu.fragments.unknown;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;

public class StopUnknownFragment extends MenuFragment  implements IMenuActionBar {

    public StopUnknownFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false; the container attaches the returned view.
        return inflater.inflate(R.layout.stop_unknown, container, false);
    }

    @Override
    public void updateActionBar() {
        if(menuActivityCallback!=null && menuActivityCallback.isCurrentFragment(this)) {

            OrpheoActionBar actionBar = menuActivityCallback.getOrpheoActionBar();
            TextView title = actionBar.getTitleTextView();
            // The title becomes a fixed English text, and only when the stop and its title are
            // non-null. Otherwise the previous title stays in place.
            if(mStop!=null && mStop.getTitle()!=null)
                title.setText("Poi ref not found");

            //Hide back button
            actionBar.displayBack(false);
        }
    }

    /**
     * Shown again: only the action bar is redrawn; clear is a no-op, since this fragment holds nothing to
     * restart or release.
     */
    @Override
    public void refresh() {
        updateActionBar();
    }

    @Override
    public void clear() {

    }
}
