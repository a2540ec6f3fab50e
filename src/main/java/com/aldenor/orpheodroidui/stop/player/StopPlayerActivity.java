/*
 * Plays a stop's audio through a MediaPlayer and serves as the MediaController's
 * MediaPlayerControl, so the controller's buttons, seek bar and keys act on this player. A
 * headset-plug receiver, registered in onCreate and unregistered in onDestroy, pauses playback and
 * asks for headphones when a wired headset is pulled during play, and closes that popup when one
 * is plugged back. start() can refuse to play and show the same popup when the theme requires
 * headphones and none are connected.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.Connection;

public class StopPlayerActivity extends StopActivity implements
		MediaController.MediaPlayerControl {

	protected MediaPlayer mMediaPlayer;
	protected MediaController mMediaController;
	protected String mDescription = null;

	/**
	 * Default 4000 ms, replaced in onCreate() by the theme display time when set. A non-integer
	 * theme value reads as null and keeps the default.
	 */
	private int mMediaControllerTimeout = 4000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, so headset events are only handled while
		// the activity exists.
		registerReceiver(receiverHeadphone, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		
		Integer displayTime = ThemeManager.getInstance().getProperty("theme_player_mediacontroller_display_time");
        if(displayTime != null)
        	mMediaControllerTimeout = displayTime;
        
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiverHeadphone);
	}

	@Override
	public void pause() {
		if(mMediaPlayer != null) {
			mMediaPlayer.pause();
			if (mMediaController != null)
				mMediaController.updateStates();
		}
	}

	@Override
	public void resume() {
		if(mMediaPlayer != null) {
			mMediaPlayer.start();
			if (mMediaController != null) {
				// show() uses the controller's own default timeout, not mMediaControllerTimeout,
				// unlike showMediaController().
				mMediaController.show();
				mMediaController.updateStates();
			}
		}
	}

	@Override
	public void finishActivity() {
		finish();
	}

	@Override
	public int getCurrentPosition() {
		// Unlike isPlaying, this and getDuration assume mMediaPlayer is already set.
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	@Override
	public int getBufferPercentage() {
		// Always 0, so the controller's secondary progress (percent * 10) stays empty.
		return 0;
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	@Override
	public void seekTo(int pos) {
		// Only -1 is skipped; any other value, including 0, goes to the player.
		if(pos != -1)
			mMediaPlayer.seekTo(pos);
	}

	@Override
	public void start() {
		boolean forceEarPieceOrSpeaker = this.getResources().getBoolean(R.bool.visio_force_use_earpiece_at_start) || this.getResources().getBoolean(R.bool.visio_force_use_speaker_at_start);
		//When output is forced to the earpiece or the speaker, playback does not require headphones
		if(ThemeManager.getInstance().isProperty("theme_player_disable_if_no_headphone") && !forceEarPieceOrSpeaker){
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Either a wired or a Bluetooth headset is enough; with neither, playback does not
			// start and the popup is shown instead.
			if(!audioManager.isWiredHeadsetOn() && !Connection.isBluetoothHeadsetConnected()){
				displayPopupNoHeadphone();	
			}else{
				if(mMediaPlayer != null)
					mMediaPlayer.start();
			}
		}else{
			if(mMediaPlayer != null)
				mMediaPlayer.start();
		}
	}
	
	/**
	 * Method to display the popup asking user to connect headphones
	 */
	private void displayPopupNoHeadphone() {
		// Each call replaces the field with a new Popup, so the plug receiver dismisses only the
		// latest one.
		popupNoHeadphoneDetected = new Popup(this);
		popupNoHeadphoneDetected.setOKText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_ok"));
		popupNoHeadphoneDetected.hideCancelButton();
		popupNoHeadphoneDetected.show(null, TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_please_connect_headphone"), null);
	}
	
	/**
	 * BroadcastReceiver that detect if headphone is plugged or unplugged
	 */
	private BroadcastReceiver receiverHeadphone = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// The state extra is 0 when unplugged and 1 when plugged; a missing extra reads as
				// -1 and falls to the default branch.
				int state = intent.getIntExtra("state", -1);
				switch (state) {
				case 0:
					Log.d("DEBUG", "Headset is unplugged");
					// Unplugging while paused or with no player shows no popup.
					if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						StopPlayerActivity.this.pause();
						displayPopupNoHeadphone();
					}
					break;
				case 1:
					Log.d("DEBUG", "Headset is plugged");
					//Hide the popup if user plug back his headphones
					if(popupNoHeadphoneDetected != null){
						popupNoHeadphoneDetected.dismiss();
					}
					break;
				default:
					Log.d("DEBUG", "I have no idea what the headset state is");
				}
			}
		}
	};
	
	@Override
	public boolean hasDescription() {
		// An empty string counts as no description, so the controller hides its description
		// button.
		return mDescription != null && mDescription.length() > 0;
	}
	
	protected void showMediaController(){
		if(mMediaController != null)
			mMediaController.show(mMediaControllerTimeout);
	}
	
	protected void hideMediaController(){
		if(mMediaController != null)
			mMediaController.hide();
	}

	

}
