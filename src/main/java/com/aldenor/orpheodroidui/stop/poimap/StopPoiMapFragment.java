/*
 * Overrides the map's stop-opening hook to launch the intent built by StopIntentFactory, and skips
 * the launch when the factory yields no intent.
 */
package com.aldenor.orpheodroidui.stop.poimap;

import android.content.Intent;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.StopMapFragment;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;

public class StopPoiMapFragment extends StopMapFragment {

    @Override
    public void openStop(Stop stop) {
        Intent intent = StopIntentFactory.createStopActivityIntent(getActivity(), stop);
        if(intent != null) {
            startActivity(intent);
        }
    }
}
