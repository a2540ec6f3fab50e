/*
 * Shows the result of a quiz stop: the answer message and text come from the stop's properties, a
 * progress bar shows until the answer image is settled, and the answer audio plays once
 * downloaded. When the stop has audio, the remaining stop assets are fetched after the audio
 * download completes; otherwise they are fetched at once. A downloaded quizz_answer_image asset is
 * decoded into a bitmap and displayed. isActivityActive, cleared in onPause and onStop, decides
 * whether audio callbacks act right away or leave the work to onResume.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.ImageFactory;

public class StopQuizzAnswerActivity extends StopActivity {
	
	private String audioFilePath = null;
	private MediaPlayer mp = null;
	/**
	 * Playback position in milliseconds restored from saved state; -1 means start from the
	 * beginning.
	 */
	private int previousPosition = -1;
	/**
	 * Whether playback should start after the player is prepared; defaults to playing.
	 */
	private boolean isPlaying = true;

	private TextView message = null;
	private TextView text = null;
	private ImageView image = null;

	private ProgressBar pg = null;

	private IDataPersistence dataPersistence = null;
	
	/**
	 * Decoded answer image; displayImage collapses the image view while it is null.
	 */
	private Bitmap bitmapAnswer = null;

	private Asset audio = null;
	
	/**
	 * True from onStart or onResume until onPause or onStop; the audio callback checks it before
	 * starting playback.
	 */
	private boolean isActivityActive = true;
	// Set when the audio arrives while the user is away; onResume then plays it and fetches the
	// stop assets.
	private boolean audioDownloadedWhileAway = false;
	
	
	boolean imageAnswerInitialized = false;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "app_name_title_bar"));
		setContentView(R.layout.stop_quizz_answer);

		isActivityActive = true;
		
		message = (TextView) findViewById(R.id.stop_quizz_answer_message);
		text = (TextView) findViewById(R.id.stop_quizz_answer_text);
		image = (ImageView) findViewById(R.id.stop_quizz_answer_image);
		pg = (ProgressBar) findViewById(R.id.stop_quizz_answer_pg);
		
		// The bar stays until displayImage hides it, either right away when the stop has no answer
		// image or after the image download.
		pg.setVisibility(ProgressBar.VISIBLE);

		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("PreviousPosition")) {
				previousPosition = savedInstanceState.getInt("PreviousPosition");
			}
			if(savedInstanceState.containsKey("PreviousPosition")) {
				isPlaying = savedInstanceState.getBoolean("IsPlaying");
			}
		}
		
		// The banner colour applies only when the theme defines it; otherwise the layout's own
		// background stays.
		if(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer") != null) {
			message.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer"));
		}
		
		dataPersistence = new DataFilesPersistence(this);
		
		// Names compare case-insensitively; a later duplicate overwrites the text set by an
		// earlier one.
		if(mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
			for(Property prop : mStop.getPropertySet().getList()) {
				if(prop.getName().equalsIgnoreCase("quizz_answer_text")) {
					text.setText(prop.getProperty());
				}
				if(prop.getName().equalsIgnoreCase("quizz_answer_message")) {
					message.setText(prop.getProperty());
				} 
			}
		}
		
		audio = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_answer_audio");
		Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop,"quizz_answer_image");
		
		// With no answer image there is nothing to wait for, so the bar is hidden and the image
		// view collapsed immediately.
		if(asset == null) {
			displayImage();
		} 

		// With audio, the stop asset download waits for the audio callback; without it, it starts
		// now.
		if(audio != null) {
			downloadAssetAudio();
		} else {
			downloadStopQuizzAssets();
		}
		
	}
	
	private void downloadAssetAudio() {
		
		if(audio != null) {
		DownloadManager.getInstance().downloadAsset(this, audio, dataPersistence, new DownloadAssetHandler() {
			
			@Override
			public void onStartDownload() {
				Log.d("DEBUG", "DOWNLOAD Started in quizz ANSWER activity");
			}
			
			@Override
			public void onDownloadedAsset(DownloadAsset downloadAsset) {
				Log.d("DEBUG", "Complete audio asset downlaod");
				
					// Resolves the local file of the first source; a null source leaves
					// audioFilePath null, which makes playAudio do nothing.
					dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
						@Override
						public void onSuccessLoadSource(SourceDB source) {
							audioFilePath = (source != null) ? source.getFilePath() : null;
						}
					});
				
				// Playback and the follow-up asset download run on the UI thread, and only while
				// the activity is visible. If the user has left, onResume runs them on return.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(isActivityActive) {
							playAudio();
							downloadStopQuizzAssets();
						} else {
							audioDownloadedWhileAway = true;
						}
						
					}
				});
				
			}
		});
		} else {
			Log.d("DEBUG", "Audio is null");
		}
	}
	
	private void downloadStopQuizzAssets() {
		
		DownloadManager.getInstance().downloadStopAssets(this,
				mTour, 
				mStop, 
				dataPersistence, 
				new DownloadAssetHandler() {
					
					@Override
					public void onStartDownload() {
						Log.d("DEBUG", "DOWNLOAD STARTED Quizz ANSWER");
					}
					
					@Override
					public void onDownloadedAsset(final DownloadAsset downloadAsset) {
						
						// Only the asset used as quizz_answer_image is acted on; every other
						// downloaded stop asset is ignored here, and getUsage must be non-null for
						// this equals call.
						if(downloadAsset.getAssetRef().getUsage().equals("quizz_answer_image")) {
							Log.d("DEBUG", "quizz_answer_image received");
							
							// The bitmap load and the view update go through runOnUiThread, so the
							// image view is changed on the UI thread.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									initializeBitmap(downloadAsset.getAssetRef(), downloadAsset.getAsset());
									displayImage();
								}
							});
						}
						
					}
				});
		
		
		
		
	}
	
	/**
	 * Looks up the local file of the asset's first source and decodes it into bitmapAnswer. A null
	 * source or a failed decode leaves the earlier bitmap in place, and imageAnswerInitialized is
	 * set whatever the outcome.
	 */
	private void initializeBitmap(AssetRef assetRef, Asset asset) {
		Log.d("DEBUG", "quizz_answer_image initBitmap");
		
		if(asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
			dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if(source != null) {
						Log.e("DEBUG", "asset.getFilePath() " + source.getFilePath());

						// ImageFactory builds the bitmap from the file path; a null result is
						// logged and otherwise ignored.
						Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopQuizzAnswerActivity.this, source.getFilePath());

						if(bmp != null) {
							bitmapAnswer = bmp;
						} else {
							Log.e("DEBUG", "bmp is null");
						}
					}
				}
			});
		}
		
		imageAnswerInitialized = true;
		
	}
	
	/**
	 * Creates a new player on the stored path, prepares it synchronously, seeks to any restored
	 * position, and starts it only if it was playing before; any exception is printed and not
	 * rethrown.
	 */
	private void playAudio() {
		if(audioFilePath != null) {

			try {
				mp = new MediaPlayer();
				mp.setDataSource(audioFilePath);
				mp.prepare();

				if(previousPosition != -1) {
					mp.seekTo(previousPosition);
				}

				if(isPlaying) {
					mp.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always hides the progress bar, then shows bitmapAnswer, or collapses the image view when no
	 * bitmap was decoded.
	 */
	private void displayImage() {
		
		pg.setVisibility(ProgressBar.GONE);
		
		Log.d("DEBUG", "quizz_answer_image displayImage");
		if(bitmapAnswer != null) {
			image.setImageBitmap(bitmapAnswer);
		} else {
			image.setVisibility(ImageView.GONE);
		}
	}
	
	@Override
	public void finishActivity() {
		finish();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		isActivityActive = false;
		
		if(mp != null) {
			mp.release();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		isActivityActive = true;
		if(audioDownloadedWhileAway) {
			// The flag is cleared first, so the deferred playback and asset download run once per
			// completed download.
			audioDownloadedWhileAway = false;
			playAudio();
			downloadStopQuizzAssets();
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		isActivityActive = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isActivityActive = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag on pause as well as on stop means a download that finishes while the
		// screen is partly covered also waits for onResume.
		isActivityActive = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the audio state
		try {
			// Position and playing state are saved only while a player exists; otherwise a
			// recreated screen starts the audio from the beginning.
			if(mp != null) {
				previousPosition = mp.getCurrentPosition();
				outState.putInt("PreviousPosition", previousPosition);
				outState.putBoolean("IsPlaying", mp.isPlaying());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}
}
