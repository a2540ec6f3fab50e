/*
 * Hosts the point-of-interest list for the current stop. onCreate inflates the layout and, only on
 * a first launch, builds the fragment from the class name held in a string resource. It passes the
 * stop id under "STOP_ID" and adds the fragment, retained across configuration changes, to the
 * frame layout.
 */
package com.aldenor.orpheodroidui.stop.poilist;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopPoiListActivity extends StopActivity {

	FrameLayout frameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_poi_list);

		frameLayout = (FrameLayout) findViewById(R.id.stop_poi_list_frame_layout);

		// A recreated activity gets its retained fragment back from the saved state
		if (savedInstanceState != null) {
			return;
		}

		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Fragment.instantiate creates the class named by R.string.fragment_poilist, so the cast
		// throws if that name is not a StopPoiListFragment.
		StopPoiListFragment fragment = (StopPoiListFragment) StopPoiListFragment.instantiate(this,
				this.getResources().getString(R.string.fragment_poilist));
		Bundle bundle = new Bundle();
		bundle.putString("STOP_ID", mStop.getId());
		fragment.setArguments(bundle);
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
	
}
