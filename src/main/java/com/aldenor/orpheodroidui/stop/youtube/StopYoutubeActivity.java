/*
 * Shows a YouTube video for a tour stop in a YouTubePlayerSupportFragment over a themed background
 * image. onCreate loads the theme background bitmap through DataFilesPersistence, scans the stop's
 * properties for "youtube_url", then initializes the fragment; on success the URL is cut down to a
 * video id and loaded. The pause and resume hooks from StopActivity do nothing here, and onResume
 * only reports the screen to Firebase Analytics.
 */
package com.aldenor.orpheodroidui.stop.youtube;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.ImageFactory;

/**
 * Activity for displaying a YouTube video stop.
 */
public class StopYoutubeActivity extends StopActivity{

	private ImageView mBackground;
	private RelativeLayout mLayout;

	private IDataPersistence dataPersistence;

	private YouTubePlayerSupportFragment youtubePlayerFragment;
	
	private String youtubeURL;


	/**
	 * In visioguide mode with the power-button lock enabled, losing window focus broadcasts
	 * ACTION_CLOSE_SYSTEM_DIALOGS to dismiss system dialogs.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button))
		{
			if(!hasFocus) {
				Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				sendBroadcast(closeDialog);
			}
		}
	}

	@Override
	public void finishActivity() {
		this.finish();		
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title comes from the translation key "app_name_title_bar", not from the stop title.
		mActionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "app_name_title_bar"));
		setContentView(R.layout.stop_youtube);
		
		mLayout = (RelativeLayout) findViewById(R.id.stop_youtube_layout);
		mBackground=(ImageView) findViewById(R.id.stop_youtube_background_imageview);
		// The fragment is declared in the layout, so this lookup must come after setContentView.
		youtubePlayerFragment = (YouTubePlayerSupportFragment)getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);


		dataPersistence = new DataFilesPersistence(this);
		
		
		// A background is loaded only when the theme defines the asset; a missing source record or
		// an undecodable file keeps the layout's default image, and a failed decode is logged.
		if(ThemeManager.getInstance().getAssetUri("theme_html_bg_image")!=null)
		{
			dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_html_bg_image"), new PersistenceHandler(){
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if(source!=null){
						Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopYoutubeActivity.this, source.getFilePath());
						if(bmp!=null){
							mBackground.setImageBitmap(bmp);
						}
						else{
							Log.e("DEBUG","bmp is null");

						}
					}

				}
			});
		}
		if(this.mStop.getPropertySet()!=null && this.mStop.getPropertySet().getList()!=null)
		{
			for(Property property:this.mStop.getPropertySet().getList())
			{
				// Exact, case-sensitive match; if the property repeats, the last value wins.
				if(property.getName().equals("youtube_url"))
				{
					youtubeURL = property.getProperty();
				}
				if(property.getName().equalsIgnoreCase("keycode")||(property.getName().equalsIgnoreCase("poi_keycode")))
				{
					String keycode = property.getProperty();
				}
			}
		}

		// youtubeURL is read when initialization succeeds, after the property loop has run; a stop
		// without one loads no video.
		youtubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
				if (youtubeURL != null) {
					youTubePlayer.loadVideo(youtubeURL.replace("https://youtu.be/","").replace("https://www.youtube.com/watch?v=",""));
				}
			}
			// Initialization failure is ignored, so the fragment stays empty.
			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {}
		});

	}

	/**
	 * Reports this screen to analytics, with the same string as screen name and class.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_youtube), getResources().getString(R.string.analytics_screen_poi_youtube));
	}
	/**
	 * These StopActivity hooks do nothing for YouTube stops.
	 */
	@Override
	public void pause() {
	}
	@Override
	public void resume() {
	}

	
}
