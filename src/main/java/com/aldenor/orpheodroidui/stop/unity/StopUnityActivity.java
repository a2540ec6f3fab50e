package com.aldenor.orpheodroidui.stop.unity;

import android.os.Bundle;

import com.aldenor.orpheodroidui.stop.StopActivity;

/**
 * Stop screen whose finish, pause and resume hooks from StopActivity are left empty, so calling
 * them has no effect.
 */
public class StopUnityActivity extends StopActivity {


	public StopUnityActivity() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	@Override
	public void finishActivity() {
	}
	@Override
	public void pause(){
	}
	@Override
	public void resume(){
	}
}
