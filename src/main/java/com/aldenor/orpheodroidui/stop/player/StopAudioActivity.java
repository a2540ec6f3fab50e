/*
 * Plays one tour stop's audio track over an image gallery, with an optional HTML description shown
 * inline or in a separate activity. onCreate wires the views, reads theme and stop properties and
 * loads the image list, then starts the stop's downloads; each download callback fills in an image
 * bitmap and rebuilds the pager, sets the background, or, for the audio, stores the file path and
 * calls initPlayer. initPlayer either hands playback to a synchronisation task or creates a
 * MediaPlayer and runs playAudio, whose prepared listener starts playback and a background thread
 * that moves the gallery to the image whose timecode the playback has passed. The UI thread and
 * that thread share mMediaPlayer, images, restartSwitchImageTime and imageToDisplay. If the audio
 * arrives while the activity is paused, the player is created later, in onResume.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidcontroller.triggering.TriggerManager;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidui.stop.player.synchro.RequestSynchroTaskThenPlay;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * Implements OnCompletionListener because playAudio registers this activity as the player's
 * completion listener; onCompletion then chains to another stop or closes this one.
 */
public class StopAudioActivity extends StopPlayerActivity implements MediaPlayer.OnCompletionListener {

    /**
     * Playback position in milliseconds, restored from the saved "PreviousPosition" and passed to
     * seekTo right after prepare; it stays -1 when there is no saved state.
     */
    private int mPreviousPosition = -1;
    /**
     * Decides whether onPrepared starts playback: true on a fresh launch, and restored from the
     * saved "IsPlaying" flag so a player that was paused stays paused after recreation.
     */
    private boolean isPlaying = true;

    private IDataPersistence dataPersistence;
    /**
     * Local path of the downloaded audio file, written by the audio download callback and read by
     * initPlayer (directly or from onResume) and by playAudio.
     */
    private String mAudioFilePath;

    protected ImagePagerAdapter imagePagerAdapter;
    protected List<Image> images = new ArrayList<>();
    protected WebView webviewDescription;

    /**
     * Only used when the description is shown inside this screen; each press of the description
     * button flips it and swaps the webview's visibility and the button drawable to match.
     */
    private boolean isWebviewDescriptionDisplayed = false;
    private ImageView mBackground;
    protected CircleIndicator mIndicator;
    protected TextView mTextView;
    /**
     * The synchronised branch of initPlayer is taken only when both this URL and the NTP server
     * below come from stop properties.
     */
    private String mSynchroURLStartVideo = null;
    private String mSynchroNTPServer = null;

    //Variables pour le switch image avec le timecode//
    private long restartSwitchImageTime = System.currentTimeMillis();

    /**
     * Set in onCreate when at least one image has a timecode other than -1; SwitchImageAuto loops
     * while it is true, and onDestroy clears it to end that thread.
     */
    protected boolean switchImageRunning = false;

    /**
     * Written by the SwitchImageAuto thread and read by the runnable it posts to the UI thread; -1
     * means no timecoded image has been reached yet.
     */
    private int imageToDisplay = -1;
    private boolean imageIsChanging = false;

    /**
     * Milliseconds added to the current time on each user interaction with the gallery; a touch at
     * time 10000 sets restartSwitchImageTime to 14000, so automatic switching waits four seconds
     * before overriding the user's choice.
     */
    private long pauseSwitchAuto = 4000;

    private RequestSynchroTaskThenPlay task;

    protected RelativeLayout mLayout;

    //variables pour la synchro à distance//
    private int timecode = 0;
    /**
     * Filled with timecode from the launching intent; when both it and timecode are nonzero,
     * onPrepared seeks to timecode plus the time elapsed since this timestamp.
     */
    private long timestamp = 0;

    private SwitchImageAuto switchImageAuto;

    /**
     * Defaults for the gallery's page indicator and arrows; onCreate lets theme properties
     * override them and then stop properties override the theme, since the stop's list is read
     * afterwards.
     */
    private boolean displayBubbles = true;
    private boolean displayArrows = false;
    protected ImageView arrowLeft;
    protected ImageView arrowRight;
    protected ViewPager.OnPageChangeListener onPageChangeListener;
    protected ImageViewPager mViewPager;


    //visioguides
    public boolean isActivityActive = true;
    // Set when the audio source arrives while the activity is paused; onResume then creates the
    // player.
    private boolean initPlayerOnResume = false;

    // false while the description activity is opened, so the player keeps playing
    private boolean pausePlayerOnStop = true;

    /**
     * On visioguide builds with the power button disabled, losing window focus broadcasts
     * ACTION_CLOSE_SYSTEM_DIALOGS so that system dialogs which took focus are dismissed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button)) {
            if (!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_audio);

        // Since the user has already landed on the page, it means the stop is active.
        isActivityActive = true;

        // Get parameters from visioguide synchronisation if any
        Bundle extras = getIntent().getExtras();
        // Extras are read before the views exist; they only feed the seek that onPrepared performs
        // once the audio is ready.
        if (extras != null) {
            if (extras.containsKey("timecode")) {
                this.timecode = extras.getInt("timecode");
            }
            if (extras.containsKey("timestamp")) {
                this.timestamp = extras.getLong("timestamp");
            }
        }

        // A recreated activity gets back the playback position and play state stored by
        // onSaveInstanceState, so playAudio resumes where it was.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("PreviousPosition")){
                mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
            }
            if(savedInstanceState.containsKey("IsPlaying")){
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }

        mLayout = (RelativeLayout) findViewById(R.id.stop_audio_root_layout);
        mBackground = (ImageView) findViewById(R.id.stop_audio_background_imageview);
        mViewPager = (ImageViewPager) findViewById(R.id.stop_audio_viewpager);
        mIndicator = (CircleIndicator) findViewById(R.id.stop_audio_indicator);
        webviewDescription = (WebView) findViewById(R.id.stop_audio_webview_description);
        arrowLeft = (ImageView) findViewById(R.id.stop_audio_arrow_letf);
        arrowRight = (ImageView) findViewById(R.id.stop_audio_arrow_right);
        mTextView = (TextView) findViewById(R.id.stop_audio_textview);

        mTextView.setTextColor(ContextCompat.getColor(this, R.color.app_default_text_color));

        mTextView.setMovementMethod(new ScrollingMovementMethod());
        webviewDescription.setWebViewClient(new WebViewClient());
        webviewDescription.getSettings().setJavaScriptEnabled(true);
        webviewDescription.getSettings().setBuiltInZoomControls(false);
        webviewDescription.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Also called by hand with the current page, 0 before any image exists; images.get
                // then throws on an empty list and the catch leaves the caption and arrows unchanged.
                try {
                    String text = "";
                    if (images.get(position).description != null) {
                        text = text + images.get(position).description;
                    } else {
                        if (images.get(position).title != null) {
                            text = text + "<b>"+images.get(position).title+"</b>";
                        }
                        if (images.get(position).legend != null) {
                            if (images.get(position).title != null) {
                                text = text +  "<br />";
                            }
                            text = text + "<i>"+images.get(position).legend+"</i>";
                        }
                        if (images.get(position).copyright != null) {
                            if (images.get(position).title != null || images.get(position).legend != null) {
                                text = text + "<br />";
                            }
                            text = text + images.get(position).copyright;
                        }
                    }

                    // An empty caption hides the text view rather than leaving an empty area over
                    // the gallery.
                    if (text.length() > 0) {
                        mTextView.setVisibility(View.VISIBLE);
                        mTextView.setText(Html.fromHtml(text));
                    }
                    else {
                        mTextView.setVisibility(View.GONE);
                    }

                    // Arrows are disabled at the ends; with three images, page 2 disables only the
                    // right arrow, and with a single image page 0 disables both.
                    if (position == 0) {
                        arrowLeft.setEnabled(false);
                    } else {
                        arrowLeft.setEnabled(true);
                    }

                    if (position == images.size()-1) {
                        arrowRight.setEnabled(false);
                    } else {
                        arrowRight.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        mViewPager.addOnPageChangeListener(onPageChangeListener);

        // Detect when user interacts with the view pager
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                return false;
            }
        });

        arrowLeft.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                                             // The left arrow is disabled on the first page by
                                             // onPageSelected, so this step back starts from page
                                             // 1 or later.
                                             mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                                         }
                                     }
        );

        arrowRight.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                                              mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                                          }
                                      }

        );

        // This persistence object resolves the theme background here and every downloaded asset's
        // local file in downloadStopAudioAssets.
        dataPersistence = new DataFilesPersistence(this);

        // The theme background is shown first; a stop-specific "audio_bg_image" download later
        // replaces it from the download handler.
        if (ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image") != null) {
            dataPersistence.getSourceByUri(
                    ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image"),
                    new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source != null) {
                                Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopAudioActivity.this, source.getFilePath());

                                if (bmp != null) {
                                    mBackground.setImageBitmap(bmp);
                                } else {
                                    Log.e("DEBUG", "bmp is null");
                                }
                            }
                        }
                    }
            );
        }

        // Matches any usage containing "audio_media" as a substring, whereas the download handler
        // below needs the usage to equal it exactly.
        boolean hasAudio = false;

        if (mStop.getAssetRefList() != null) {
            for (AssetRef assetRef : mStop.getAssetRefList()) {
                if (assetRef.getUsage().contains("audio_media")) {
                    hasAudio = true;
                }
            }
        }

        if (hasAudio) {
            try {
                // The controller class name comes from a string resource and must have a
                // constructor taking a Context; if any listed reflection error occurs,
                // mMediaController stays null and the finally block falls back to the default
                // MediaController.
                try {
                    // dynamically load mediacontroller (custom or original)
                    Class<?> mediacontroller_class = Class.forName(getResources().getString(R.string.class_mediacontroller));
                    // instantiate object with Context argument
                    mMediaController = (MediaController) mediacontroller_class.getConstructor(Context.class).newInstance(this);
                } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                    e.printStackTrace();
                }
            } finally {
                // load default mediacontroller if none could be created

                if (mMediaController == null) {
                    mMediaController = new MediaController(this);
                }
            }

            // Tapping the screen background toggles the media controller between shown and hidden.
            mLayout.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               Log.e("DEBUG", "layout on click");

                                               if (mMediaController != null) {
                                                   if (!mMediaController.isShowing()) {
                                                       showMediaController();
                                                   } else {
                                                       mMediaController.hide();
                                                   }
                                               }
                                           }
                                       }
            );

            // Returning false lets the touch go on to become the click handled just above.
            mLayout.setOnTouchListener(new View.OnTouchListener() {
                                           @Override
                                           public boolean onTouch(View v, MotionEvent event) {
                                               Log.e("DEBUG", "layout on touch");
                                               return false;
                                           }
                                       }
            );

            mMediaController.setAnchorView(mLayout);
            // The play button stays hidden until onPrepared makes it visible, so it cannot be
            // pressed before the audio is ready.
            mMediaController.getPlayButton().setVisibility(View.INVISIBLE);

            showMediaController();
        }

        if (ThemeManager.getInstance().getPropertyString("gallery_display_bubbles") != null) {
            displayBubbles = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles"));
        }

        if (ThemeManager.getInstance().getPropertyString("gallery_display_arrows") != null) {
            displayArrows = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_arrows"));
        }

        // Each matching property overwrites the earlier value, so if both "description" and
        // "audio_description" are present, whichever comes later in the list becomes mDescription.
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("description")
                        || property.getName().equalsIgnoreCase("poi_description")
                        || property.getName().equalsIgnoreCase("audio_description")) {
                    mDescription = property.getProperty();
                }

                if (property.getName().equalsIgnoreCase("audio_synchro_ntp_server")) {
                    mSynchroNTPServer = property.getProperty();
                }

                if (property.getName().equalsIgnoreCase("audio_synchro_url_start_video")) {
                    mSynchroURLStartVideo = property.getProperty();
                }

                if (property.getName().equalsIgnoreCase("gallery_display_bubbles")) {
                    displayBubbles = Boolean.parseBoolean(property.getProperty());
                }

                if (property.getName().equalsIgnoreCase("gallery_display_arrows")) {
                    displayArrows = Boolean.parseBoolean(property.getProperty());
                }
            }
        }

        // The list starts without bitmaps; download callbacks fill them in by matching asset id,
        // which is why downloads start only at the end of onCreate.
        images = TourMLManager.getInstance().getImages(mTour, mStop);

        // A single timecoded image is enough to enable automatic switching; images with timecode
        // -1 are skipped by the switching thread.
        for (Image i : images) {
            if (i.timecode != -1) {
                switchImageRunning = true;
            }
        }

        if (mDescription != null) {
            // Wraps the description in a page that loads the bundled font and adds side padding;
            // the base URL is the external files directory, so relative links in the description
            // resolve against files stored there.
            String html = "<!DOCTYPE html><html><head><style type='text/css'> @font-face {font-family:'myFont';src:url('file:///android_asset/fonts/default.ttf');} html body{ margin:0;padding-left:8px;padding-right:8px;font-family:'myFont';} </style> <title>WEBVIEW</title></head><body>" + mDescription;
            html += "</body>";
            html += "</html>";

            Log.e("DEBUG", "HTML " + html);

            Log.e("DEBUG", "BASE URL file://"+ getExternalFilesDir(null));
            webviewDescription.loadDataWithBaseURL("file://"+ getExternalFilesDir(null), html, "text/html", "utf-8", null);

            webviewDescription.setBackgroundColor(Color.TRANSPARENT);

            // setLayerType exists only from API 11 (Honeycomb), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                webviewDescription.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Called last so that images, the description and the controller are all set before any
        // download callback uses them.
        downloadStopAudioAssets();
    }

    /**
     * Starts the stop's downloads and handles each finished asset by its exact usage string:
     * "audio_media" leads to initPlayer, "image" to a gallery rebuild, "audio_bg_image" to a new
     * background. Each branch looks up the local file through the first entry of the asset's
     * source list.
     */
    private void downloadStopAudioAssets() {
        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(final DownloadAsset downloadAsset) {

                if (downloadAsset.getAssetRef()
                        .getUsage()
                        .equals("audio_media")) {
                    // Only the first source's URI is looked up; the resulting file path drives
                    // initPlayer.
                    dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            // No source record gives no file, as a failed lookup does.
                            mAudioFilePath = (source != null) ? source.getFilePath() : null;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The player is created only while the activity is resumed;
                                    // isActivityActive is cleared in onPause, and onResume
                                    // creates it when the source came in meanwhile.
                                    if (isActivityActive) {
                                        initPlayer(mAudioFilePath != null);
                                    } else {
                                        initPlayerOnResume = true;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // Runs initPlayer without a file, on the UI thread as above: in the
                            // non-synchro branch it hides the progress bar and returns before any
                            // data source is set.
                            onSuccessLoadSource(null);
                        }
                    });
                }

                if (downloadAsset.getAssetRef().getUsage().equals("image")) {
                    if (downloadAsset.getAsset().getSourceList() != null && downloadAsset.getAsset().getSourceList().get(0) != null) {
                        dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB source) {
                                if (source == null) {
                                    return;
                                }

                                final Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopAudioActivity.this, source.getFilePath());
                                if (bmp == null) {
                                    return;
                                }

                                // Every image whose id equals the asset id gets the bitmap, so the
                                // same asset listed twice shows in both pages.
                                for (Image i : images) {
                                    if (i.id.equals(downloadAsset.getAsset().getId())) {
                                        i.bitmap = bmp;
                                    }
                                }

                                // The pager is rebuilt on the UI thread once per downloaded image;
                                // with five images it is rebuilt five times, each keeping the
                                // current page.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateViewPager();
                                    }
                                });
                            }
                        });
                    }
                }

                if (downloadAsset.getAssetRef().getUsage().equals("audio_bg_image")) {
                    if (downloadAsset.getAsset().getSourceList() != null && downloadAsset.getAsset().getSourceList().get(0) != null) {
                        dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB source) {
                                if (source == null) {
                                    return;
                                }

                                Log.e("DEBUG", "asset.getFilePath() " + source.getFilePath());

                                final Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopAudioActivity.this, source.getFilePath());

                                if (bmp == null) {
                                    return;
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBackground.setImageBitmap(bmp);
                                    }
                                });
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelDownloadTask(String uriAsset) {
            }

            @Override
            public void onStartDownload() {
            }
        });
    }

    /**
     * Builds the bitmap list in image order, with null for images not yet downloaded, creates a
     * new adapter with tap and zoom listeners, and restores the page that was shown before. The
     * posted call refreshes caption and arrows for that page whether or not the pager itself
     * reported a page change.
     */
    protected void updateViewPager() {
        List<Bitmap> bmps = new ArrayList<>();
        for (Image img : images) {
            bmps.add(img.bitmap);
        }

        // Page 0 is used on the first build, when the pager has no adapter yet.
        int oldPosition = 0;
        if (mViewPager.getAdapter() != null) {
            oldPosition = mViewPager.getCurrentItem();
        }

        imagePagerAdapter = new ImagePagerAdapter(this,
                bmps,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping an image delays automatic switching and toggles the media
                        // controller, just as tapping the background does.
                        restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;

                        if (mMediaController != null) {
                            if (!mMediaController.isShowing()) {
                                showMediaController();
                            } else {
                                hideMediaController();
                            }
                        }
                    }
                },
                new OnScaleChangedListener() {
                    @Override
                    public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                        restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                    }
                });

        // Full-screen images are used only when the stop property equals "true", compared without
        // case.
        String displayFullscreen = TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen");

        if (displayFullscreen != null && displayFullscreen.toLowerCase().equals("true")) {
            imagePagerAdapter.setImageFullScreen(true);
        } else {
            imagePagerAdapter.setImageFullScreen(false);
        }

        // The scaling type is handed to the adapter unchanged; without the property the adapter
        // keeps its own default.
        String imageScalingType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");
        if (imageScalingType != null) {
            imagePagerAdapter.setImageScalingType(imageScalingType);
        }
        mViewPager.setAdapter(imagePagerAdapter);

        // Restores the page from before the rebuild, since setting a new adapter would otherwise
        // show the first page.
        mViewPager.setCurrentItem(oldPosition);

        updateArrowsAndBubblesVisibility();

        final int finalOldPosition = oldPosition;
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                onPageChangeListener.onPageSelected(finalOldPosition);
            }
        });
    }

    /**
     * The page indicator and arrows need more than one image and their display flag; the indicator
     * is removed with GONE while the arrows use INVISIBLE, keeping their layout space.
     */
    public void updateArrowsAndBubblesVisibility() {
        if (images.size() > 1 && displayBubbles) {
            if (displayBubbles) {
                mIndicator.setVisibility(View.VISIBLE);
                mIndicator.setViewPager(mViewPager);
            }
        } else {
            mIndicator.setVisibility(View.GONE);
        }

        if (images.size() > 1 && displayArrows) {
            if (displayArrows) {
                arrowLeft.setVisibility(View.VISIBLE);
                arrowRight.setVisibility(View.VISIBLE);
            }
        } else {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * songLoaded is false when no local audio file was found; the plain branch then creates a
     * player but only hides the progress bar and returns. The synchronised branch ignores
     * songLoaded and passes the current mMediaPlayer and controller to the task.
     */
    private void initPlayer(final boolean songLoaded) {
        // Posted so that the caption and arrows refresh after the pager has laid out its current
        // page.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                onPageChangeListener.onPageSelected(mViewPager.getCurrentItem());
            }
        });

        Log.e("DEBUG", "images.size() "+ images.size());

        if (mSynchroNTPServer != null && mSynchroURLStartVideo != null) {
            // While the synchronisation task runs, the controller is disabled and hidden; the task
            // receives the controller and carries on with it.
            mMediaController.setEnabled(false);
            mMediaController.hide();
            mMediaController.updateStates();

            task = new RequestSynchroTaskThenPlay(this, dataPersistence, mTour, mSynchroNTPServer, mSynchroURLStartVideo, mMediaPlayer, mMediaController);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On API 11 and later the task runs explicitly on the serial executor; older
                // versions use execute.
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            //instanciation du mediaplayer
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setScreenOnWhilePlaying(true);

            // The controller is given this activity rather than the player; seekTo is overridden
            // below to reset the image-switch timer.
            mMediaController.setMediaPlayer(this);

            if (!songLoaded) {
                mMediaController.getProgressBar().setVisibility(View.GONE);
                return;
            }

            // The description button gets a listener only when the stop has a description.
            if (hasDescription()) {
                mMediaController.setDescriptionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tracks selection of audio description
                        Bundle bundle = new Bundle();
                        // Each press logs an analytics event with the tour language and the stop's
                        // title before showing the description.
                        bundle.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
                        bundle.putString(getResources().getString(R.string.analytics_parameter_poi_title), mStop.getGATitle());
                        FirebaseAnalytics.getInstance(StopAudioActivity.this).logEvent(getResources().getString(R.string.analytics_event_select_audiodescription), bundle);

                        // A boolean resource chooses between toggling the description webview over
                        // the gallery and opening a separate HTML activity.
                        if (getResources().getBoolean(R.bool.player_audio_display_description_in_audio)) {
                            if(isWebviewDescriptionDisplayed){
                                isWebviewDescriptionDisplayed = false;
                                webviewDescription.setVisibility(View.INVISIBLE);

                                mMediaController.setDescriptionResource(R.drawable.mediacontroller_description_selector);
                            }
                            else{
                                isWebviewDescriptionDisplayed = true;
                                webviewDescription.setVisibility(View.VISIBLE);

                                mMediaController.setDescriptionResource(R.drawable.mediacontroller_gallerie_selector);
                            }
                        } else {
                            try {
                                // The HTML activity class name comes from a string resource; if it
                                // cannot be found, the exception is only printed and nothing
                                // opens.
                                Class<?> html_activity = Class.forName(getResources().getString(R.string.intent_stop_html));
                                Intent intent = new Intent(StopAudioActivity.this, html_activity);
                                // just add stop & tour id to intent (subactivity can use it if needed)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("tour", mTour.getId());
                                intent.putExtra("stop", mStop.getId());
                                intent.putExtra("html", mDescription);
                                intent.putExtra("title", mStop.getTitle());
                                startActivity(intent);

                                // Starting that activity stops this one; clearing the flag makes
                                // onStop skip the pause once so the audio keeps playing under the
                                // description.
                                pausePlayerOnStop = false;
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            playAudio();
        }
    }

    /**
     * Sets the file as data source through its descriptor, closes the stream, prepares
     * synchronously on the calling thread, applies the saved position, then registers the prepared
     * and completion listeners. An IOException while opening the file or preparing is only logged.
     */
    private void playAudio() {
        try {
            FileInputStream fis = new FileInputStream(mAudioFilePath);
            mMediaPlayer.setDataSource(fis.getFD());
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("DEBUG", "Could not open audio file ", e);
        }

        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }

        seekTo(mPreviousPosition);

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //fa'ut faire disparaitre l'horloge
                mMediaController.getProgressBar().setVisibility(View.GONE);
                mMediaController.getPlayButton().setVisibility(View.VISIBLE);

                //mets en route le son où l'a laissé
                if (isPlaying) {
                    start();
                }

                //affiche le mediacontroller
                mMediaController.setEnabled(true);
                showMediaController();
                mMediaController.updateStates();

                // start the timecode driven image switching
                if(switchImageRunning){
                    if(switchImageAuto != null) {
                        switchImageAuto.interrupt();
                    }

                    switchImageAuto = new SwitchImageAuto();
                    switchImageAuto.start();
                }

                // Visioguide synchronisation scrub through the audio file if needed
                if (timecode != 0 && timestamp != 0) {
                    long elapsed = System.currentTimeMillis() - timestamp;
                    if (ThemeManager.getInstance().getProperty("visio_synchro_offset_ms") != null) {
                        elapsed += ThemeManager.getInstance().getProperty("visio_synchro_offset_ms");
                    }
                    mp.seekTo((int)(timecode + elapsed));
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Menu toggles the controller and consumes the key when a controller exists; otherwise it
     * falls through to super. Back stops the player and finishes the activity before also passing
     * the key to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_MENU) {
            if (mMediaController != null) {
                if (!mMediaController.isShowing()) {
                    showMediaController();
                    return true;
                } else {
                    mMediaController.hide();
                    return true;
                }
            }
        } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the player's position and play state; when the player is null or in a state where
     * they cannot be read, the exception is caught and nothing is stored, so a recreated activity
     * starts from the defaults.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            mPreviousPosition = mMediaPlayer.getCurrentPosition();

            outState.putInt("PreviousPosition", mPreviousPosition);
            outState.putBoolean("IsPlaying", mMediaPlayer.isPlaying());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The audio is paused whenever the activity stops, except once after the description activity
     * was opened; the flag is then restored so the next stop pauses again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (pausePlayerOnStop) {
            pause();
        } else {
            pausePlayerOnStop = true;
        }
    }

    /**
     * Releases the player, clears the controller's views, ends the switching thread, stops and
     * cancels the synchronisation task, and recycles all downloaded bitmaps. Finally, if the theme
     * defines a duration, infrared triggering is paused for that long after leaving the stop.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mMediaController != null) {
            mMediaController.removeAllViews();
            mMediaController = null;
        }

        try {
            // Clearing the flag ends the switching loop at its next check, and the interrupt below
            // wakes it from its sleep so it ends at once.
            switchImageRunning = false;

            if (switchImageAuto != null) {
                switchImageAuto.interrupt();
                switchImageAuto = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (task != null) {
            task.stopProcessing();
            task.cancel(true);
        }

        if(images != null) {
            for (Image i : images) {
                if (i.bitmap != null) {
                    // These are the same bitmaps the pager adapter was given, so the gallery must
                    // not draw after this point.
                    i.bitmap.recycle();
                }
            }
        }

        if (ThemeManager.getInstance().getProperty("visio_infrared_disabled_during_ms_when_quit_a_stop") != null) {
            TriggerManager.getInstance().pauseInfraredTriggeringDuring(ThemeManager.getInstance().getProperty("visio_infrared_disabled_during_ms_when_quit_a_stop"));
        }
    }

    /**
     * Resetting restartSwitchImageTime to now cancels any pause left by user interaction, so the
     * switching thread can move the gallery to the image matching the new position on its next
     * poll.
     */
    @Override
    public void seekTo(int pos) {
        //On repositionne l'affichage selon le media
        restartSwitchImageTime = System.currentTimeMillis();

        super.seekTo(pos);
    }

    /**
     * Polls about every 333 ms while the player is playing and selects the last image in list
     * order whose timecode is at or before the playback position. With timecodes 0, 10000, -1 and
     * 25000, position 12000 selects index 1 and position 30000 selects index 3; the -1 image is
     * never chosen.
     */
    private class SwitchImageAuto extends Thread {
        @Override
        public void run() {
            try {
                while (switchImageRunning) {

                    // While paused or before the player exists the loop only sleeps, so the
                    // gallery stays on the user's page.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

                        try {
                            // The flag is checked again because onDestroy may have cleared it
                            // while this iteration was running.
                            if (switchImageRunning && System.currentTimeMillis() > restartSwitchImageTime) {

                                imageToDisplay = -1;
                                int index = 0;

                                for (Image i : images) {
                                    if (i.timecode != -1) {
                                        if (mMediaPlayer.getCurrentPosition() >= i.timecode) {
                                            imageToDisplay = index;
                                        }
                                    }
                                    index++;
                                }


                                // The pager can only be changed on the UI thread; the runnable
                                // reads the shared imageToDisplay field when it runs.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Nothing changes when no timecoded image has been
                                            // reached yet or the selected image is already shown.
                                            if (imageToDisplay != -1 && imageToDisplay != mViewPager.getCurrentItem() && !imageIsChanging) {
                                                imageIsChanging = true;

                                                if (imageToDisplay != -1 && imageToDisplay != mViewPager.getCurrentItem()) {
                                                    mViewPager.setCurrentItem(imageToDisplay);
                                                }

                                                imageIsChanging = false;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            imageIsChanging = false;
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // An interrupt during this sleep throws, and the outer catch then ends the
                    // thread.
                    Thread.sleep(333);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing this flag makes download callbacks set initPlayerOnResume instead of creating the
     * player.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Download callbacks that arrive while paused leave starting the player to onResume.
        isActivityActive = false;
    }

    /**
     * Creates the player deferred by a download callback that arrived while paused, then records
     * the screen in analytics.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isActivityActive = true;
        if (initPlayerOnResume) {
            initPlayerOnResume = false;
            initPlayer(mAudioFilePath != null);
        }

        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_audio), getResources().getString(R.string.analytics_screen_poi_audio));
    }

    /**
     * The stop property names a stop id; if it resolves to an intent, that stop opens. Only when
     * the property is absent does the boolean resource decide whether to finish; a property whose
     * stop yields no intent leaves the activity open.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Open a POI when the audio has completed
        String stopId = TourMLManager.getInstance().getProperty(mStop, "audio_open_poi_when_media_finished");

        if (stopId != null) {
            Intent intent = StopIntentFactory.createStopActivityIntent(this, TourMLManager.getInstance().getStopById(mTour, stopId));

            if (intent != null) {
                startActivity(intent);
            }
        }
        // Quit the stop when the audio ended
        else if (getResources().getBoolean(R.bool.player_quite_when_media_finished)) {
            finish();
        }
    }
}
