package com.aldenor.orpheodroidui.stop.poimap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivityCallback;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;

import java.util.List;

/**
 * Hosts the map for the current stop, choosing the fragment class from a stop property.
 */
public class StopPoiMapActivity extends StopActivity implements IMenuActivityCallback {

	FrameLayout frameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_poi_map);

		frameLayout = (FrameLayout) findViewById(R.id.stop_poi_map_frame_layout);

		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		Fragment fragment = null;
		
		// Stops flagged "map_open_list_on_map" get the list-on-map fragment; all others get the
		// plain POI map. Both class names come from string resources.
		if(TourMLManager.getInstance().isProperty(mStop, "map_open_list_on_map")) {
			fragment = Fragment.instantiate(this,
					this.getResources().getString(R.string.fragment_map_list));
		} else {
			fragment = Fragment.instantiate(this,
					this.getResources().getString(R.string.fragment_poimap));
		}
		
		
        // Whichever fragment is chosen receives the stop id under "STOP_ID".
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

	// IMenuActivityCallback: the hosted menu fragment opens stops here (StopIntentFactory, as the
	// tour menu does); this screen has one page and no popup fragments.

	@Override
	public boolean openStop(Tour tour, Stop stop) {
		Intent intent = stop == null ? null : StopIntentFactory.createStopActivityIntent(this, stop);
		if (intent == null) {
			return false;
		}
		startActivity(intent);
		return true;
	}

	@Override
	public boolean openStop(int keycode) {
		return openStop(mTour, TourMLManager.getInstance().getStopByKeycode(mTour, keycode));
	}

	@Override
	public boolean openStop(String tourId, String stopId) {
		return openStop(mTour, TourMLManager.getInstance().getStopById(mTour, stopId));
	}

	@Override
	public List<String> getStopsAlreadyPlayed() {
		return OrpheoApplication.mStopIdsAlreadyPlayed;
	}

	@Override
	public void closeLastPopUpFragment() {
	}

	@Override
	public boolean isCurrentFragment(Fragment fragment) {
		return true;
	}
}
