package com.aldenor.orpheodroidui.stop.poilist;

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
 * Hosts a StopPoiListFragment for the current stop inside the layout's frame layout.
 */
public class StopPoiListActivity extends StopActivity implements IMenuActivityCallback {

	FrameLayout frameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_poi_list);

		frameLayout = (FrameLayout) findViewById(R.id.stop_poi_list_frame_layout);

		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		StopPoiListFragment fragment = (StopPoiListFragment) StopPoiListFragment.instantiate(this,
				this.getResources().getString(R.string.fragment_poilist));
		Bundle bundle = new Bundle();
		// The stop id reaches the fragment as the "STOP_ID" argument, which is set before the
		// fragment is added.
		bundle.putString("STOP_ID", mStop.getId());
		fragment.setArguments(bundle);
		// The fragment instance is kept across configuration changes instead of being recreated.
		fragment.setRetainInstance(true);
		transaction.add(frameLayout.getId(), fragment, "StopPoiListFragment_" + fragment.getTag());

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
