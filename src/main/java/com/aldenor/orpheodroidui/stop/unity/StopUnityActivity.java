package com.aldenor.orpheodroidui.stop.unity;

import android.os.Bundle;

import com.aldenor.orpheodroidui.stop.StopActivity;

/**
 * Stop screen whose pause and resume hooks from StopActivity are left empty, so calling them has
 * no effect; the finish broadcast closes it.
 */
public class StopUnityActivity extends StopActivity {


	public StopUnityActivity() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	@Override
	public void finishActivity() {
		finish();
	}
	@Override
	public void pause(){
	}
	@Override
	public void resume(){
	}
}
