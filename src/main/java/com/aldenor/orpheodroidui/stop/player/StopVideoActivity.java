/*
 * Plays one tour stop's video on a SurfaceView with a media controller, optional SubRip subtitles
 * and an audio track matched to the app language. onCreate reads intent extras, saved state and
 * stop properties, then initPlayer builds the controller and registers the activity as the surface
 * callback. When the surface exists, surfaceCreated asks the download manager for the stop's
 * assets; once the video asset is stored, its local path is looked up and launchThePlayer runs on
 * the UI thread if the activity is still active. launchThePlayer picks a data source (local file,
 * else YouTube) and playVideo prepares, restores position, selects tracks, sizes the surface and
 * sets the end-of-media behaviour. The player, saved position, play flag and the isActivityActive
 * gate are shared across these callbacks.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidutils.IO;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Also serves as the SurfaceHolder callback, so playback setup starts only after the video surface
 * has been created.
 */
public class StopVideoActivity extends StopPlayerActivity implements SurfaceHolder.Callback {
    private SurfaceView mSurfaceView;
    private RelativeLayout mLayout;
    private IDataPersistence dataPersistence;
    private String mVideoFilePath;
    private String mYoutubeURL;

    private ProgressBar mProgressBar;
    private ImageView mBackground;

    /**
     * Position in milliseconds passed to seekTo once prepared; stays -1 until a saved instance
     * state or onSaveInstanceState sets it.
     */
    private int mPreviousPosition = -1;

    /**
     * Whether playback starts by itself after preparation; true on a fresh launch, restored from
     * the saved bundle after recreation.
     */
    private boolean isPlaying = true;

    /**
     * Raw SubRip text from the stop's "video_srt" property, written to a file and attached as a
     * timed text track in playVideo.
     */
    private String srt;
    private TextView subTitles;

    /**
     * Start offset and the wall-clock time it was sent, both in milliseconds and both from the
     * launching intent; playVideo uses them only when both are non-zero.
     */
    private int      timecode  = 0;
    private long     timestamp = 0;

    /**
     * Set true in onCreate, onStart and onResume, and false in onPause, onStop and onDestroy;
     * checked before launching the player from the download callback.
     */
    private boolean isActivityActive = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only in visioguide mode with the power-button flag set: losing focus broadcasts a
        // request to close system dialogs, such as the one that took focus.
        if(VisioguideManager.isVisioguide(this)) {
            if(getResources().getBoolean(R.bool.visio_disable_power_button) && !hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stop_video);

        Intent intent = getIntent();
        isActivityActive = true;
        // Both extras are optional; with either missing, the seek adjustment in playVideo is
        // skipped.
        if (intent.getExtras().containsKey("timecode")) {
            timecode = intent.getExtras().getInt("timecode");
        }
        if (intent.getExtras().containsKey("timestamp")) {
            timestamp = intent.getExtras().getLong("timestamp");
        }


        // A non-null bundle means the activity is being recreated, so the earlier position and
        // play state are restored before the player is built.
        if(savedInstanceState != null) {
            Log.e("DEBUG", "instance restaured");
            if(savedInstanceState.containsKey("PreviousPosition")) {
                mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
            }

            if(savedInstanceState.containsKey("IsPlaying")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }

        mLayout = (RelativeLayout) findViewById(R.id.stop_video_root_layout);
        mBackground = (ImageView) findViewById(R.id.stop_video_background_imageview);
        mProgressBar = (ProgressBar) findViewById(R.id.stop_video_progressbar);
        subTitles = (TextView) findViewById(R.id.stop_video_subtitles);
        mSurfaceView = (SurfaceView) findViewById(R.id.stop_video_surface);

        // Also used by surfaceCreated and its download callbacks to map asset URIs to local files.
        dataPersistence = new DataFilesPersistence(this);

        // The theme background image is loaded only if the theme defines one, and only shown once
        // its local file decodes to a bitmap.
        if(ThemeManager.getInstance().getAssetUri("theme_player_video_bg_image") != null) {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_video_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    if (sourceDB != null) {
                        Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopVideoActivity.this, sourceDB.getFilePath());
                        if (bmp != null)
                            mBackground.setImageBitmap(bmp);
                        else
                            Log.e("DEBUG", "bmp is null");
                    }
                }
            });
        }

        mActionBar.setTitle(mStop.getTitle());

        //Description
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            // Property names are matched case-insensitively; the three description names all write
            // mDescription, so the last one in list order wins.
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("description")) {
                    mDescription = property.getProperty();
                } else if (property.getName().equalsIgnoreCase("poi_description")) {
                    mDescription = property.getProperty();
                } else if (property.getName().equalsIgnoreCase("video_description")) {
                    mDescription = property.getProperty();
                } else if (property.getName().equalsIgnoreCase("youtube_url")) {
                    mYoutubeURL = property.getProperty();
                } else if(property.getName().equalsIgnoreCase("video_srt_font_size")) {
                    // The subtitle size is read as a whole number and applied in
                    // density-independent pixels.
                    int size = Integer.parseInt(property.getProperty());
                    subTitles.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                } else if(property.getName().equalsIgnoreCase("video_srt")) {
                    srt = property.getProperty();
                }
            }
        }

        // The player itself is not created here; that waits for the surface and the downloaded
        // video file.
        initPlayer();



    }

    private void initPlayer() {

        try {
            // The controller class is named in a string resource and built through its Context
            // constructor, so a build can supply its own subclass.
            mMediaController = (MediaController) Class.forName(getResources().getString(R.string.class_mediacontroller))
                    .getConstructor(Context.class).newInstance(this);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        } finally {
            // The finally block falls back to the plain MediaController whenever reflection left
            // the field null, whatever exception was thrown.
            if(mMediaController == null) {
                mMediaController = new MediaController(this);
            }
        }
        // When the title bar hides with the controller, the action bar is handed to it; the
        // auto-hide call is wrapped so a failure there is only logged.
        if(getResources().getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller)) {
            mMediaController.setActionBar(mActionBar.getActionBar());
            //Manage the autoHide
            try {
                mActionBar.getActionBar().setHideOnContentScrollEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            mActionBar.getActionBar().setHideOnContentScrollEnabled(false);


        // Tapping anywhere on the root layout toggles the controller.
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaController != null)
                    if (!mMediaController.isShowing()) {
                        showMediaController();
                    } else {
                        hideMediaController();
                    }
            }
        });
        // The controller positions itself against the root layout.
        mMediaController.setAnchorView(mLayout);

        //Description
        if (hasDescription()) {
            // Creating the listener
            mMediaController.setDescriptionListener(new View.OnClickListener() {
                // Pauses the video, opens the HTML stop screen with the description text, then
                // logs an analytics event; the event is logged even if the screen class cannot be
                // found.
                @Override
                public void onClick(View view) {
                    StopVideoActivity.this.mMediaPlayer.pause();

                    //Go to HTML page
                    try {
                        Class<?> stopActivity = Class.forName(getResources().getString(R.string.intent_stop_html));
                        Intent intent = new Intent(StopVideoActivity.this, stopActivity);
                        // CLEAR_TOP removes activities above an existing instance of the HTML
                        // screen in the task, and NEW_TASK is set alongside it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("tour", mTour.getId());
                        intent.putExtra("stop", mStop.getId());
                        intent.putExtra("html", mDescription);
                        intent.putExtra("title", mStop.getTitle());
                        StopVideoActivity.this.startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    Bundle params = new Bundle();
                    params.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
                    params.putString(getResources().getString(R.string.analytics_parameter_poi_title), mStop.getGATitle());

                    FirebaseAnalytics fb = FirebaseAnalytics.getInstance(StopVideoActivity.this);
                    fb.logEvent(getResources().getString(R.string.analytics_event_select_audiodescription), params);
                }
            });
        }

        // Registering the callback here is what later triggers surfaceCreated and, through it, the
        // download and playback chain.
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // Only platform levels below Jelly Bean get the push-buffer surface type set explicitly;
        // later levels skip the call.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Creates a new player on each call, releasing the one before. A downloaded file takes
     * priority over the YouTube URL; with neither, no data source is set.
     */
    public void launchThePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setScreenOnWhilePlaying(true);
        // The activity itself is passed as the controller's playback interface, not the
        // MediaPlayer.
        mMediaController.setMediaPlayer(this);
        mMediaPlayer.setDisplay(mSurfaceView.getHolder());


        if (mVideoFilePath != null) {
            //Try to launch the video from the file path
            try {
                // The stream is closed once its descriptor has been passed to setDataSource; any
                // failure here is logged and nothing plays.
                FileInputStream fis = new FileInputStream(mVideoFilePath);
                mMediaPlayer.setDataSource(fis.getFD());
                fis.close();

                playVideo();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(mYoutubeURL != null)  {
            //Extract the YouTube stream and play it
            String videoId = mYoutubeURL.replace("https://youtu.be/","").replace("https://www.youtube.com/watch?v=","");

            YouTubeExtractor ytExtractor = new YouTubeExtractor(videoId);

            // The stream address arrives asynchronously; on success the spinners are hidden and
            // playback is prepared, and an error there closes the activity.
            ytExtractor.startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
                @Override
                public void onSuccess(YouTubeExtractor.YouTubeExtractorResult result) {
                    Log.d("SVA", "SUCESS ");
                    try {
                        String videoUri = result.getVideoUri().toString();

                        mMediaPlayer.setDataSource(videoUri);
                        mProgressBar.setVisibility(View.GONE);
                        mMediaController.getProgressBar().setVisibility(View.GONE);
                        playVideo();
                    } catch (Exception e) {
                        e.printStackTrace();
                        StopVideoActivity.this.finish();
                    }
                }

                @Override
                public void onFailure(Error error) {
                    // An extraction failure is only logged; the activity stays open with no video.
                    Log.d("SVA", "ERROR IN SURFACE CREATED ");
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key toggles the controller and consumes the event; with no controller it falls
        // through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if(mMediaController != null)
                if (!mMediaController.isShowing()) {
                    showMediaController();
                    return true;
                } else {
                    hideMediaController();
                    return true;
                }

        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back stops playback and finishes, and the event still reaches the superclass
            // handler.
            if(mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
            finish();
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // With no player these calls throw; the catch then lets the last known position and
            // play state be saved instead.
            mPreviousPosition = mMediaPlayer.getCurrentPosition();
            isPlaying = mMediaPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }

        outState.putInt("PreviousPosition", mPreviousPosition);
        outState.putBoolean("IsPlaying", isPlaying);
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
    public void onDestroy() {
        // Releasing the player and dropping the controller here keeps a late callback from using a
        // finished activity's views.
        super.onDestroy();
        isActivityActive = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(mMediaController != null) {
            mMediaController.removeAllViews();
            mMediaController = null;
        }
    }

    @Override
    protected void onPause() {
        // The flag is cleared before the superclass pause so a pending download callback sees the
        // activity as inactive.
        isActivityActive = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive = true;
        // Reports this screen to analytics each time it resumes.
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(this);
        firebase.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_video), getResources().getString(R.string.analytics_screen_poi_video));
    }

    /* Implement SurfaceHolder.Callback */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d("DEBUG", "Surface created");

        // Check if the stop is downloaded, if not download assets
        if(mStop.getAssetRefList() != null) {
            // Need to download the assets before launching the player
            DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                    Log.d("DEBUG", "DOWNLOAD STARTED");
                }

                @Override
                public void onDownloadingAsset(DownloadAsset asset) {

                }

                @Override
                public void onDownloadedAsset(DownloadAsset asset) {
                    // Only the asset whose usage is "video_media" matters, and only its first
                    // listed source is looked up.
                    if(asset.getAssetRef().getUsage().equals("video_media")) {
                        if (asset.getAsset().getSourceList() != null) {
                            final Source source = asset.getAsset().getSourceList().get(0);
                            dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                // The lookup result can arrive off the UI thread, so the launch is
                                // posted with runOnUiThread and skipped if the activity is no
                                // longer active.
                                @Override
                                public void onSuccessLoadSource(SourceDB sourceDB) {
                                    // No source record leaves the YouTube URL, if any, to play.
                                    mVideoFilePath = (sourceDB != null) ? sourceDB.getFilePath() : null;
                                    //In case the player is not initialized
                                    StopVideoActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(isActivityActive) {
                                                launchThePlayer();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    Log.e("DEBUG", "Error message: "+e.getMessage());
                                    Log.e("DEBUG", "Error cause : "+e.getCause());
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the index of the first track of the given type, or -1 when none matches; TrackInfo
     * needs Jelly Bean or later.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        int index = -1;
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                return i;
            }
        }
        return index;
    }

    private void playVideo() {
        // Set before prepare() so it is in place when preparation completes, where start, seek and
        // controller update happen.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgressBar.setVisibility(View.GONE);
                mMediaController.getProgressBar().setVisibility(View.GONE);
                // Start only when the saved or default state says playing, then restore the saved
                // position.
                if(isPlaying) {
                    mp.start();
                }
                mMediaController.setEnabled(true);
                showMediaController();
                mp.seekTo(mPreviousPosition);

                if(mMediaController != null) {
                    mMediaController.updateStates();
                }

                // Skips ahead by the time elapsed since the notification: timecode 5000 with a
                // timestamp 10000 ms ago seeks to 15000, replacing the earlier seek.
                if(timecode != 0 && timestamp != 0) {
                    long millisecondsSinceNotification = System.currentTimeMillis() - timestamp;
                    mp.seekTo((int) (timecode + millisecondsSinceNotification));
                }
            }
        });

        try {
            // Synchronous preparation; track info and video size below are read after it.
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();

        // build a list of iso3 language codes for each locale
        if(trackInfo != null) {

            // Find the locale for the current language code
            String wantLanguageISO3 = null;
            String[] localeISOLanguages = Locale.getISOLanguages();
            Map<String, Locale> wantLanguage = new HashMap<>(localeISOLanguages.length);
            for (String iso2 : localeISOLanguages) {
                Locale locale = new Locale(iso2);
                wantLanguage.put(locale.getISO3Language(), locale);
            }

            try {
                // Converts the app language to its three-letter code, e.g. "fr" gives "fra"; a
                // language without one throws and leaves the code null, so no track is selected.
                wantLanguageISO3 = new Locale(((OrpheoApplication) this.getApplication()).getLanguage().getLang()).getISO3Language();
            } catch (MissingResourceException e) {
                e.printStackTrace();
            }

            if (wantLanguageISO3 != null) {
                // Loop over the tracks and select the first one in the wanted language
                int index = 0;
                // The index counts every track of any type, so the first track whose language
                // matches is selected.
                for (MediaPlayer.TrackInfo ti : trackInfo) {
                    String lang = ti.getLanguage();

                    if(lang.equalsIgnoreCase(wantLanguageISO3)) {
                        try {
                            mMediaPlayer.selectTrack(index);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    ++index;
                }
            }
        }

        if(srt != null && srt.length() > 0) {

            // The subtitle text is written to the app's external files area as <stop id>.srt,
            // overwritten on every call.
            File srtFile = new File(getExternalFilesDir(null).getAbsolutePath()+"/assets/"+mStop.getId()+".srt");
            IO.writeToFile(srtFile.getAbsolutePath(), srt);

            try {
                mMediaPlayer.addTimedTextSource(
                        srtFile.getAbsolutePath(),
                        MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                // The added subtitles are found as the first timed text track in the refreshed
                // track list.
                int textTrackIndex = findTrackIndexFor(
                        MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, mMediaPlayer.getTrackInfo());
                if (textTrackIndex >= 0) {
                    mMediaPlayer.selectTrack(textTrackIndex);
                } else {
                    Log.w("DEBUG", "Cannot find text track!");
                }

                mMediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(MediaPlayer mp, TimedText text) {
                        Log.d("DEBUG", "onTimedText");

                        // Cues are rendered as HTML; a cue with no text hides the view but keeps
                        // its layout space.
                        if(text != null && text.getText() != null) {
                            subTitles.setText(Html.fromHtml(text.getText()));
                            subTitles.setVisibility(View.VISIBLE);
                        } else {
                            subTitles.setVisibility(View.INVISIBLE);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }




        }

        // Get the dimensions of the video
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();

        // Width over height, e.g. 1920x1080 gives about 1.78.
        float videoProportion = (float) videoWidth / (float) videoHeight;

        // Get the width of the screen
        int actionBarHeightFactor = getResources().getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller) ? 0 : 1;
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y - (mActionBar.getActionBar().getHeight() * actionBarHeightFactor);

        float screenProportion = (float) screenWidth / (float) screenHeight;

        // Get the SurfaceView layout parameters
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();

        String scalingType = TourMLManager.getInstance().getProperty(mStop, "video_scaling_type");

        // Wider video, or "fill" scaling, fits the screen width: on a 1080x1920 portrait screen a
        // 1.78 video gets 1080x607. Otherwise it fits the height: a 1920x1000 area gives
        // 1777x1000.
        if (videoProportion > screenProportion || (scalingType != null && scalingType.equalsIgnoreCase("fill"))) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        // commit the layout parameters
        mSurfaceView.setLayoutParams(lp);

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Go to an stop activity if needed
                String stopId = TourMLManager.getInstance().getProperty(mStop, "video_open_poi_when_media_finished");
                // The "video_open_poi_when_media_finished" property names a stop to open at the
                // end; a stop that yields no intent is skipped.
                if(stopId != null) {
                    Stop stop = TourMLManager.getInstance().getStopById(mTour, stopId);
                    Intent intent = StopIntentFactory.createStopActivityIntent(StopVideoActivity.this, stop);
                    if(intent != null) {
                        startActivity(intent);
                    }
                }

                // Finishing is decided separately by a resource flag, so a follow-up stop may open
                // and this activity may close too.
                if(getResources().getBoolean(R.bool.player_quite_when_media_finished)) {
                    StopVideoActivity.this.finish();
                }
            }
        });


    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size changes are only logged; the surface layout is set in playVideo.
        Log.d("DEBUG", "Surface CHANGED");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Destruction is only logged; the player is released in onDestroy.
        Log.d("DEBUG", "Surface DESTROYED");
    }



}
