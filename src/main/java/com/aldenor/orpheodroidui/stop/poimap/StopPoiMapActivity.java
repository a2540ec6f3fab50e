/*
 * Hosts the map screen for the current stop. On first creation only, it picks between a map-list
 * fragment and a point-of-interest map fragment by the stop's "map_open_list_on_map" property. It
 * then passes the stop id in the arguments and adds the retained fragment to the frame layout.
 */
package com.aldenor.orpheodroidui.stop.poimap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopPoiMapActivity extends StopActivity {

	FrameLayout frameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_poi_map);

		frameLayout = (FrameLayout) findViewById(R.id.stop_poi_map_frame_layout);

		// A recreated activity gets its retained fragment back from the saved state
		if (savedInstanceState != null) {
			return;
		}

		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		Fragment fragment = null;
		
		// The property only selects which class-name resource instantiate uses; both branches
		// assign fragment, so the arguments below always have a target.
		if(TourMLManager.getInstance().isProperty(mStop, "map_open_list_on_map")) {
			fragment = Fragment.instantiate(this,
					this.getResources().getString(R.string.fragment_map_list));
		} else {
			fragment = Fragment.instantiate(this,
					this.getResources().getString(R.string.fragment_poimap));
		}
		
		
        Bundle bundle = new Bundle();
        bundle.putString("STOP_ID", mStop.getId());
        fragment.setArguments(bundle);
		fragment.setRetainInstance(true);
		transaction.add(frameLayout.getId(), fragment, "StopPoiMapFragment_" + fragment.getTag());

		transaction.commit();
	}

	@Override
	public void resume() {

	}

	@Override
	public void pause() {

	}
	
}
