/*
 * Opens a tapped stop from the inherited stop list in its own screen, using the intent
 * StopIntentFactory builds; a null intent makes the tap do nothing.
 */
package com.aldenor.orpheodroidui.stop.poilist;

import android.content.Intent;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;

public class StopPoiListFragment extends StopListFragment {

    @Override
    protected void openStop(Stop stop) {
        Intent intent =  StopIntentFactory.createStopActivityIntent(getActivity(), stop);
        if(intent != null){
            startActivity(intent);
        }
    }
}
