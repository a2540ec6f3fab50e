/*
 * Plays a downloaded 360-degree video for a tour stop in a VrVideoView with its own media
 * controller (play button, seek bar, time labels, spinners). onCreate wires the controller views,
 * then asks DownloadManager for the stop's assets; when the "video_media" asset arrives, its first
 * source is resolved through DataFilesPersistence to a local file path and VideoLoaderTask loads
 * it off the UI thread. ActivityEventListener then restores position and pause state, hides the
 * spinners and keeps the seek bar and labels in step on every frame. The isPaused flag is shared
 * by the play button, taps on the video, the lifecycle hooks and the saved state.
 */
package com.aldenor.orpheodroidui.stop.video360;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.player.MediaController;

import java.io.IOException;

/**
* activity for displaying an 360 video in a tour
 */
public class StopVideo360Activity extends StopActivity {	
	/**
	 * Tag used by every log call in this activity.
	 */
	private static final String TAG = "DEBUG";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState; both
	 * sides must use the same key.
	 */
	private static final String STATE_PROGRESS_TIME = "progressTime";
	private static final String STATE_VIDEO_DURATION = "videoDuration";
	private static final String STATE_IS_PAUSED = "isPaused";
	/**
	 * Only changed through setIsMuted, which also applies the matching volume to the widget.
	 */
	private boolean isMuted;

	// Asynchronously loads videos.
	private VideoLoaderTask backgroundVideoLoaderTask;

	/**
	 * Loading spinner over the video; only onLoadSuccess hides it, so it stays up when download,
	 * lookup or loading fails.
	 */
	private ProgressBar progressLayout;
	private SeekBar seekBar;
	private ImageView playPause;
	private TextView duration;
	private TextView currentTime;
	private ProgressBar progressMediacontroller;
	/**
	 * One Options instance reused for every load; inputFormat and inputType are overwritten each
	 * time a source resolves.
	 */
	private VrVideoView.Options videoOptions = new VrVideoView.Options();
	protected VrVideoView videoWidgetView;
	/**
	 * User-level pause state: it flips only in togglePause or on restore, so onPause/onResume do
	 * not change it.
	 */
	private boolean isPaused = false;
	private IDataPersistence dataPersistence;

	/**
	 * In visioguide mode with the power-button lock enabled, losing window focus broadcasts
	 * ACTION_CLOSE_SYSTEM_DIALOGS so system dialogs that took focus are dismissed.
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

		/**
		 * StopActivity hook that closes this screen.
		 */
		@Override
		public void finishActivity() {
			this.finish();
		} 
	    @Override
		@SuppressLint("NewApi")
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	

			// mActionBar and mStop are inherited from StopActivity and are used only after
			// super.onCreate has run.
			mActionBar.setTitle(mStop.getTitle());
			
			setContentView(R.layout.stop_video_360);
			
			// mediacontroller
			LinearLayout layout = (LinearLayout)findViewById(R.id.mediacontroller_containerLayout);
			// The theme colour is applied only when the theme defines it; otherwise the layout's
			// own background stays.
			if(ThemeManager.getInstance().getProperty("theme_player_mediacontroller_bg_color")!=null)
			{
				layout.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_player_mediacontroller_bg_color"));
			}
			progressMediacontroller = (ProgressBar)findViewById(R.id.mediacontroller_progressbar);
			progressMediacontroller.setVisibility(View.GONE);
			
			progressLayout = (ProgressBar)findViewById(R.id.stop_video_360_progressbar);
			seekBar = (SeekBar)findViewById(R.id.mediacontroller_timelineSeekBar);
			// SeekBarListener reacts only to user drags, so the per-frame setProgress calls do not
			// seek the video back into itself.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener());
			
			playPause = (ImageView)findViewById(R.id.mediacontroller_playButton);
			playPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					togglePause();
				}
				
			});
			currentTime = (TextView)findViewById(R.id.mediacontroller_currentTimeTextView);
			duration = (TextView)findViewById(R.id.mediacontroller_lengthTextView);
			  
		    // Initialize VrVideoView.		          
		    videoWidgetView = (VrVideoView) findViewById(R.id.video_view);
		    // The listener gets load, tap, frame and completion callbacks from the widget.
		    videoWidgetView.setEventListener(new ActivityEventListener());
			
		    dataPersistence = new DataFilesPersistence(this);           
	        // Callbacks arrive per asset; only onDownloadedAsset does any work.
	        DownloadManager.getInstance().downloadStopAssets(this,mTour, mStop, dataPersistence, new DownloadAssetHandler(){

				@Override
				public void onDownloadingAsset(DownloadAsset asset) {

					
				}

				@Override
				public void onStartDownload() {
					Log.d(TAG,"DOWNLOAD STARTED");
				}

				@Override
				public void onDownloadedAsset(DownloadAsset asset) {
					// Only the asset used as "video_media" that has a source list is played, and
					// only its first source.
					if(asset.getAssetRef().getUsage().equals("video_media") && asset.getAsset().getSourceList() != null)
					{
							Source source = asset.getAsset().getSourceList().get(0);
						    dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler(){

								@Override
								public void onSuccessLoadSource(SourceDB source) {
									// No source record loads nothing, as a failed lookup does.
									if (source == null) {
										return;
									}
									// The local file path of the downloaded source becomes the Uri
									// handed to the widget.
									Uri uri = Uri.parse(source.getFilePath());
									videoOptions.inputFormat = VrVideoView.Options.FORMAT_DEFAULT;
									// Any "video_360_format" value containing "top" in any case,
									// such as "Top-Bottom", selects stereo over-under; a missing
									// or other value leaves mono.
									String videoType = TourMLManager.getInstance().getProperty(mStop, "video_360_format");
									videoOptions.inputType = VrVideoView.Options.TYPE_MONO;
									if(videoType!=null&&videoType.toLowerCase().contains("top")){
										videoOptions.inputType = VrVideoView.Options.TYPE_STEREO_OVER_UNDER;
									}
									// Load the video in a background thread to avoid blocking the UI thread.
									if (backgroundVideoLoaderTask != null) {
										// Cancel any previous loading task.
										backgroundVideoLoaderTask.cancel(true);
									}
									backgroundVideoLoaderTask = new VideoLoaderTask();
									// The single pair is read back as fileInformation[0] in
									// doInBackground.
									backgroundVideoLoaderTask.execute(Pair.create(uri, videoOptions));									
									
								}

								@Override
								public void onFailure(Throwable e) {
									// A failed lookup is only logged; the spinner stays visible.
									Log.e(TAG,"Error message: " + e.getMessage());
									Log.e(TAG,"Error cause : " + e.getCause());
								}
								
							});						    
					}							
					
				}
			});        
	    }
	    /**
	     * true sets volume 0f and false sets 1f; there is no level in between.
	     */
	    private void setIsMuted(boolean isMuted) {
	        this.isMuted = isMuted;
	        videoWidgetView.setVolume(isMuted ? 0f : 1f);
	    }
		public boolean isMuted() {
			return this.isMuted;
		}
	    /**
	     * Position and duration are saved in milliseconds as longs, with the pause flag.
	     */
	    @Override
	    public void onSaveInstanceState(Bundle savedInstanceState) {
	    	savedInstanceState.putLong(STATE_PROGRESS_TIME, videoWidgetView.getCurrentPosition());
	    	savedInstanceState.putLong(STATE_VIDEO_DURATION, videoWidgetView.getDuration());
	    	savedInstanceState.putBoolean(STATE_IS_PAUSED, isPaused);
	        super.onSaveInstanceState(savedInstanceState);
	      }

	      @Override
	      public void onRestoreInstanceState(Bundle savedInstanceState) {
	        super.onRestoreInstanceState(savedInstanceState);
	        long progressTime = savedInstanceState.getLong(STATE_PROGRESS_TIME);
	    	videoWidgetView.seekTo(progressTime);
	    	// Both values are cast to int for the seek bar; the seek bar's progress then carries
	    	// the restored position until onLoadSuccess seeks to it.
	    	seekBar.setMax((int) savedInstanceState.getLong(STATE_VIDEO_DURATION));
	    	seekBar.setProgress((int) progressTime);
	    	
	    	// Only the paused state is re-applied. When not paused, playback is left to the
	    	// widget. The video loads later, so onLoadSuccess applies the position and the pause
	    	// again.
	    	isPaused = savedInstanceState.getBoolean(STATE_IS_PAUSED);
	    	if (isPaused) {
	    		videoWidgetView.pauseVideo();	    		
	    	}
	      }
    /**
     * Rendering and playback restart here after onPause, unless the user had paused.
     */
    @Override
	protected void onResume() {
		super.onResume();	
		// Rendering and playback, stopped in onPause, resume here; a video the user paused stays
		// paused.
		videoWidgetView.resumeRendering();
		if (!isPaused) {
			videoWidgetView.playVideo();
		}
		// Labels and play/pause icon are refreshed so they match isPaused after the pause.
		updateMediaController();
		// The same string is passed as both screen name and screen class.
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_video360), getResources().getString(R.string.analytics_screen_poi_video360));
	}

	@Override
	protected void onPause() {
		// Rendering and playback stop without touching isPaused, so onResume can tell a lifecycle
		// pause from a user pause.
		videoWidgetView.pauseRendering();
		videoWidgetView.pauseVideo();
		super.onPause();
	}

	/**
	 * Pause and resume are handled by onPause and onResume; these StopActivity hooks do nothing
	 * here.
	 */
	@Override
	public void pause() {
		
	};
	@Override
	public void resume() {
		
	}
	/**
	 * shutdown releases the widget; nothing may call videoWidgetView after this.
	 */
	@Override
	public void onDestroy() {
		videoWidgetView.pauseRendering();
		videoWidgetView.shutdown();
		super.onDestroy();
	}
	
	/**
	 * Called from the play button and from taps on the video; the widget is driven first, then
	 * isPaused is flipped to match.
	 */
	private void togglePause() {
	    if (isPaused) {
	      videoWidgetView.playVideo();
	    } else {
	      videoWidgetView.pauseVideo();
	    }
	    isPaused = !isPaused;
	    updateMediaController();
	  }
	
	 /**
	  * Times are shown through MediaController.stringForTime; the icon shows the next action, so a
	  * paused video shows the play icon.
	  */
	 private void updateMediaController() {
		currentTime.setText(MediaController.stringForTime((int)videoWidgetView.getCurrentPosition()));
		duration.setText(MediaController.stringForTime((int)videoWidgetView.getDuration()));
	    if(isPaused){
	    	playPause.setImageResource(R.drawable.mediacontroller_play);
	    }
	    else{
	    	playPause.setImageResource(R.drawable.mediacontroller_pause);
	    }

	  }
	 
	
	 /**
	  * Loads the video off the UI thread; a file that cannot be opened logs the error and posts a
	  * toast through the widget, because a toast must be shown on the UI thread.
	  */
	 class VideoLoaderTask extends AsyncTask<Pair<Uri, VrVideoView.Options>, Void, Boolean> {

		    @Override
		    protected Boolean doInBackground(Pair<Uri, VrVideoView.Options>... fileInformation) {
		      try {		    	   
		        videoWidgetView.loadVideo(fileInformation[0].first, fileInformation[0].second);
		      } catch (IOException e) {
		        videoWidgetView.post(new Runnable() {
		          @Override
		          public void run() {
		        	  Toast.makeText(StopVideo360Activity.this, "Error opening file. ", Toast.LENGTH_LONG).show();		        	  
		          }
		        });
		        Log.e(TAG, "Could not open video: " + e);
		        e.printStackTrace();
		      }
		      return true;
		    }
		  }
	 /**
	  * Widget callbacks that finish the load and keep the controller in step with playback.
	  */
	 private class ActivityEventListener extends VrVideoEventListener {
		    /**
		     * Called by video widget on the UI thread when it's done loading the video.
		     */
		    @Override
		    public void onLoadSuccess() {
		    	Log.i(TAG, "Successfully loaded video " + videoWidgetView.getDuration());
		    	// The position and pause restored before the load (0 and playing otherwise).
		    	videoWidgetView.seekTo(seekBar.getProgress());
		    	if (isPaused) {
		    		videoWidgetView.pauseVideo();
		    	}
		    	// The seek bar maximum is taken from the real duration once it is known.
		    	seekBar.setMax((int) videoWidgetView.getDuration());
		    	updateMediaController();
		    	// Both spinners are hidden only on success.
		    	progressMediacontroller.setVisibility(View.GONE);
		    	progressLayout.setVisibility(View.GONE);		    	
		    }

		    /**
		     * Called by video widget on the UI thread on any asynchronous error.
		     */
		    @Override
		    public void onLoadError(String errorMessage) {
		      // A load error shows a toast and leaves the spinners visible.
		      Toast.makeText(StopVideo360Activity.this, "Error loading video: " + errorMessage, Toast.LENGTH_LONG).show();
		      Log.e(TAG, "Error loading video: " + errorMessage);
		    }

		    @Override
		    public void onClick() {
		       togglePause();
		    }

		    @Override
		    public void onNewFrame() {
		    	// Runs once per rendered frame, so labels and seek bar follow playback.
		    	updateMediaController();
		    	seekBar.setProgress((int) videoWidgetView.getCurrentPosition());
		    }

		    /**
		     * When the video completes, rewind to the beginning.
		     */
		    @Override
		    public void onCompletion() {
		      // Rewinds to the start; isPaused is left unchanged.
		      videoWidgetView.seekTo(0);
		    }
		  }
	/**
	   * Listen to the SeekBar change events and correctly handle the changes.
	   */
	  private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	      // Empty.
	    }

	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	      // Empty.
	    }

	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	      // Only user drags seek; progress set by code is ignored here.
	      if (fromUser) {
	    	  videoWidgetView.seekTo(progress);
	    	  updateMediaController();
	      }
	    }
	  }
	
}
