/*
 * Shows one tour's detail screen, reached with the tour reference id in the "tourRefId" intent
 * extra, and drives a small download state machine for that tour. onCreate fills the title, HTML
 * description, image gallery and duration banner from the matching reference in the current
 * application. It then picks the first state: a store link, a QR-code lock, or a check of saved
 * data. That check either loads the saved tour or downloads its TourML from the first server that
 * ServerManager returns. processTour sets tourDLState from which asset sources are already on
 * disk. updateState then redraws the action block and binds its one click listener. Download
 * callbacks and button clicks keep changing tourDLState, and each change is followed by another
 * updateState call.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetsTask;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.StopMapBoxFragment;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.ui.CircleProgress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TourActivity extends NavigationViewActivity {

    /**
     * Log tag shared by every log call in this activity.
     */
    private static final String LOGTAG = "DEBUG";

    // JSON encoding/decoding
    private static final String OFFLINE_JSON_FIELD_REGION_NAME = "OFFLINE_JSON_FIELD_REGION_NAME";

    // Zoom range of the offline tiles
    private static final int OFFLINE_MIN_ZOOM_TO_SAVE = 12;
    /**
     * With 12 and 14, tiles are saved for three zoom levels (12, 13 and 14) over the markers'
     * bounding box.
     */
    private static final int OFFLINE_MAX_ZOOM_TO_SAVE = 14;

    private TextView mTextView;
    private Context context;
    private GridView gridView;
    private IDataDownload dataDownload;
    private DataFilesPersistence dataPersistence;
    /**
     * Source URIs of the tour reference's image assets; onCreate clears and refills it, then turns
     * each entry into a gallery bitmap.
     */
    private List<Image> mImages = new ArrayList<>();
    /**
     * Set from the "tour_playstore_url" property; when non-null, the action block opens this link
     * instead of any download flow.
     */
    private String tourPlayStoreURL=null;
    /**
     * Code saved under the tour id in the QR-code shared preferences; it is compared with the
     * tour's "tour_qrcode" property to decide whether the tour is still locked.
     */
    private String tourQRCode=null;
    /**
     * Reference chosen in onCreate by id; it stays null if no reference in the application matches
     * the intent's id.
     */
    private TourRef mTourRef;
    /**
     * Full tour from processTour; the download, offline-map and start actions all read it, so they
     * rely on processTour having run first.
     */
    private Tour mTour;

    /**
     * Current step of the state machine; every write here is followed by updateState so the action
     * block matches it.
     */
    private TourState tourDLState;
    /**
     * Makes the automatic download of a QR-guarded tour start at most once per activity instance.
     */
    private boolean qrCodeDownloadStarted = false;

    private LinearLayout bandeau;
    private TextView state;
    private RelativeLayout blocStateLayout;
    private CircleProgress progresspercentage;
    private ImageView stateImage;
    protected NavigationView mNavView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour);
        mNavView = initNavigationView(R.id.navigation_view,R.id.drawer_layout);

        this.context = this;
        bandeau = (LinearLayout) findViewById(R.id.bandeau);
        ImageView tourImage = (ImageView) findViewById(R.id.tour_image);
        mTextView = (TextView) findViewById(R.id.tour_description);
        gridView = (GridView) findViewById(R.id.tour_gallerie);
        state = (TextView) findViewById(R.id.tour_item_state);
        progresspercentage = (CircleProgress) findViewById(R.id.tour_item_progress_percentage);
        TextView duration = (TextView) findViewById(R.id.tour_duration);
        stateImage = (ImageView) findViewById(R.id.tour_item_state_image);
        blocStateLayout = (RelativeLayout) findViewById(R.id.tour_item_action);
        dataPersistence = new DataFilesPersistence(context);
        dataDownload = new TourMLDownload();


        Intent intent = getIntent();
        String tourId = null;

        // Reads the id only when the extra exists; otherwise tourId stays null, no reference
        // matches below and mTourRef stays null.
        if(intent.getExtras().containsKey("tourRefId")) {
            tourId = intent.getExtras().getString("tourRefId");
        }
        // Without an id there is no preference key, so tourQRCode stays null and a QR-guarded tour
        // counts as locked.
        if(tourId!=null)
            tourQRCode = getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE,Context.MODE_PRIVATE).getString(tourId,null);

        Log.e(LOGTAG, "tourId " + tourId);

        /*TOURREF*/
        mTextView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The layout gravity stays in force unless the boolean resource turns centring off, in
        // which case the text is left aligned.
        if(!getResources().getBoolean(R.bool.tour_center_description))
            mTextView.setGravity(Gravity.LEFT);

        // The tour references and the asset catalogue both come from this application object, so
        // assets are resolved against the global asset list, not the tour's own.
        Application appml = TourMLManager.getInstance().getCurrentApplication();


        /* Looking for the reference to the tour */
        for (TourRef tourRef : appml.getTourRefList()) {
            // Ids are compared with equals on the reference side; a null tourId never matches, so
            // none of the header is filled.
            if (tourRef.getId().equals(tourId)) {
                mTourRef = tourRef;
                mActionBar.setTitle(mTourRef.getTitle());

                String descriptionHtml = "";
                descriptionHtml += tourRef.getDescription();
                // The description is parsed as HTML, and the scrolling movement method set next
                // lets long text scroll inside its own view.
                mTextView.setText(Html.fromHtml(descriptionHtml));

                mTextView.setMovementMethod(new ScrollingMovementMethod());

                // Emptied first so the gallery holds only the images of the matching reference.
                mImages.clear();

                /* Get Assets */
                if (tourRef.getAssetRefList() != null) {
                    for (AssetRef assetRef : tourRef.getAssetRefList()) {
                        // Only references used as "image" are kept; other usages are ignored for
                        // the gallery.
                        if (assetRef.getUsage().equals("image")) {
                            for (Asset asset : appml.getAssetList()) {
                                if (assetRef.getId().equals(asset.getId())) {
                                    if (assetRef.getUsage().equals("image")) {
                                        // Only the first source of an asset is used, and only when
                                        // the list is non-null, non-empty and that first entry is
                                        // non-null.
                                        if (asset.getSourceList() != null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0) != null) {

                                            /* Keep the source uri */
                                            System.out.println("map_list_image tourref : " + asset.getSourceList().get(0).getUri());
                                            Image image = new Image();
                                            image.uri = asset.getSourceList().get(0).getUri();
                                            mImages.add(image);

                                            // Stops scanning the asset catalogue once one matching
                                            // asset is added, so each image reference adds at most
                                            // one URI.
                                            break;

                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                /* Set Image */
                TourPresenter tourPresenter = new TourPresenter();
                // The header image is filled by the presenter from the reference and local
                // storage, apart from the gallery.
                tourPresenter.updateTourImage(this,dataPersistence,tourRef,tourImage);


                // Both the set and its list are null-checked before looping over the tour
                // properties.
                if(tourRef.getPropertySet() != null)
                    if(tourRef.getPropertySet().getList() != null)
                        for (Property p : tourRef.getPropertySet().getList()){
                            // "tour_duration" and "tour_distance" write the same TextView, so the
                            // one later in the list wins; with duration 45 followed by distance 3
                            // the banner shows "3 km".
                            if(p.getName().equals("tour_duration"))
                                duration.setText(TranslationManager.getInstance().getTranslationForDefaultLocale( this, "tour_duration") + p.getProperty() + " min");

                            if(p.getName().equals("tour_distance"))
                                duration.setText(p.getProperty() + " km");

                            if(p.getName().equals("tour_playstore_url"))
                                tourPlayStoreURL = p.getProperty();

                            // The colour must be a decimal integer in ARGB form, for example "-1"
                            // for opaque white; Integer.parseInt throws NumberFormatException on
                            // any other text, such as "#FF0000".
                            if(p.getName().equals("tour_color"))
                                bandeau.setBackgroundColor( Integer.parseInt(  p.getProperty()));
                        }

                // Hides the banner when neither a duration nor a distance property set any text.
                if(duration.getText().length() == 0)
                    bandeau.setVisibility(View.GONE);

            }
        }

        /* Set the images */

        final List<Bitmap> bitmaps = new ArrayList<>();

        // Each stored image URI is looked up in local storage; only sources found there, with a
        // bitmap that decodes, are added to the list given to the gallery adapter.
        for(Image image : mImages) {
            Log.e(LOGTAG,"map_list_image.uri "+image.uri);
            this.dataPersistence.getSourceByUri(image.uri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {

                    // A null SourceDB means the image file is not stored locally, so that image is
                    // left out of the gallery.
                    if(sourceDB != null) {
                        Bitmap bitmap = ImageFactory.createBitmapFromFilePath(context, sourceDB.getFilePath());

                        if (bitmap != null)
                            bitmaps.add(bitmap);
                    }

                }
            });

        }

        // The adapter is attached only when at least one image URI was found; otherwise the grid
        // keeps no adapter.
        if(mImages.size()>0){
            TourGridViewAdapter gridViewAdapter = new TourGridViewAdapter(this, bitmaps);
            gridView.setAdapter(gridViewAdapter);
        }

        // A store URL overrides the whole download state machine: no TourML is fetched and
        // tourDLState stays unset.
        if(tourPlayStoreURL != null){

            state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(context,"tour_open_application"));


            blocStateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try{
                        // Any failure to start the viewer, such as no activity able to handle the
                        // URI, is caught and only printed.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tourPlayStoreURL)));
                    }catch (Exception e){e.printStackTrace();}
                }
            });



        }
        else{
            // The reference's "tour_qrcode" property is the code the user must have scanned before
            // the tour is unlocked.
            String tourQRCodeTemp = TourMLManager.getInstance().getProperty(mTourRef, "tour_qrcode");

            // Locked when the tour has a code and the saved one is missing or differs; with
            // property "A" a saved null or "B" locks it, while a saved "A" goes on to the data
            // check.
            if(tourQRCodeTemp != null &&(tourQRCode == null || !tourQRCode.equals(tourQRCodeTemp))) {
                tourDLState = TourState.QRCODE_LOCKED;
                updateState();
            }
            else {


                // Defaults to true, so a tour not yet saved on the device is always fetched from a
                // server.
                boolean needsUpdate = true;

                boolean tourIsSaved = dataPersistence.isTourSaved(tourId);

                /* Compare the last modified date only if the tour is already saved */
                if (tourIsSaved) {

                    /* Check if the tour is up to date */
                    String tourlm = dataPersistence.getTourLastModified(tourId);
                    // For a saved tour the reference's lastModified is compared with the stored
                    // value as text; any difference counts as outdated and triggers a fresh
                    // download.
                    needsUpdate = !mTourRef.getLastModified().equals(tourlm);
                }

                if (needsUpdate) {

                    // Asks the server manager for a server and gets the result in a callback; a
                    // null server means none is reachable, which shows the critical-error popup.
                    ServerManager.getInstance().checkServers(context, new ServerHandler() {
                        @Override
                        public void onCheckedServers(Server server) {

                            if (server != null) {
                                // The tour URL is the server URI and the reference path joined
                                // with no separator added, so one of them must carry the slash.
                                String tourPath = server.getUri() + mTourRef.getPath();
                                dataDownload.downloadTour(context, tourPath, dataPersistence, new DownloadHandler() {
                                    @Override
                                    public void onDownloadedTour(Tour tour) {

                                        // A downloaded tour goes through the same processTour step
                                        // as a tour loaded from storage.
                                        processTour(tour);
                                    }
                                });
                            } else
                                onCriticalError();
                        }
                    });

                } else {

                    // The saved copy is current, so the tour is read from local storage instead of
                    // the network.
                    loadTour();
                }

            }
        }

        // The state icon is tinted with the theme's "tour_state_image_bg" colour when the theme
        // defines it, else with the colour resource.
        stateImage.setVisibility(View.VISIBLE);
        int defaultColor = getResources().getColor(R.color.tour_state_image_bg);
        int color = (ThemeManager.getInstance().getProperty("tour_state_image_bg") != null) ? ThemeManager.getInstance().getProperty("tour_state_image_bg") : defaultColor;
        stateImage.setColorFilter(color );

    }

    @Override
    public void onResume(){
        super.onResume();
        // The gallery is hidden in landscape and shown in portrait; onConfigurationChanged repeats
        // this check for rotations the activity handles itself.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setVisibility(View.GONE);
        }else{
            gridView.setVisibility(View.VISIBLE);
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Reports the tour detail screen to Firebase Analytics, using the same string resource for
        // both the screen name and the class override.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_tour_detail), getResources().getString(R.string.analytics_screen_tour_detail));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setVisibility(View.GONE);
        }else{
            gridView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Loads the saved tour by the reference id; on failure it only logs, so tourDLState and the
     * action block stay as they were.
     */
    private void loadTour() {

        /* Load the saved tour */

        dataPersistence.getTourById(mTourRef.getId(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                processTour(tour);
            }

            @Override
            public void onFailure(Throwable throwable) {

                Log.e(LOGTAG, "Error during loading mTour");
            }
        });
    }

    /**
     * A null tour is ignored, leaving the state and the action block unchanged.
     */
    private void processTour(Tour tour) {

        if(tour != null){
            mTour = tour;

            if(mTour.getAssetList() != null) {
                // allAssetSaved starts true and oneAssetIsSaved starts false, so assets with no
                // sources affect neither flag.
                boolean allAssetSaved = true;
                boolean oneAssetIsSaved = false;


                for (Asset a : mTour.getAssetList()){

                    if(a.getSourceList() != null && a.getSourceList().size() > 0){

                        for (Source s: a.getSourceList()){
                            // Every source of every asset is checked on disk; one missing source
                            // clears allAssetSaved, and any saved source sets oneAssetIsSaved.
                            if(!dataPersistence.isSourceSaved(s.getUri()))
                                allAssetSaved = false;
                            else
                                oneAssetIsSaved = true;
                        }
                    }


                }

                // With sources A, B and C where only A and B are saved the state is
                // PARTIAL_UPDATE_NEEDED; with none saved it is UPDATE_NEEDED; with all saved, or
                // with no sources at all, it is DOWNLOADED.
                if(allAssetSaved)
                    tourDLState = TourState.DOWNLOADED;
                else if(oneAssetIsSaved )
                    tourDLState = TourState.PARTIAL_UPDATE_NEEDED;
                else
                    tourDLState = TourState.UPDATE_NEEDED;
            }
            else
                tourDLState = TourState.DOWNLOADED;

            updateState();
        }
    }

    /**
     * Redraws the label, icon and progress ring for tourDLState and replaces the block's click
     * listener, so only the action of the current state can be triggered.
     */
    private void updateState(){

        switch (tourDLState){

            case QRCODE_LOCKED:
                state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_qrcode_locked"));
                stateImage.setImageResource(R.drawable.qrcode_scan);

                blocStateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the scanner with the expected code and finishes this activity, so
                        // the detail screen is rebuilt from scratch after a scan.
                        Intent intent = new Intent(TourActivity.this, TourQRCodeActivity.class);
                        intent.putExtra("tour_qrcode", TourMLManager.getInstance().getProperty(mTourRef, "tour_qrcode"));
                        TourActivity.this.startActivity(intent);
                        TourActivity.this.finish();

                    }
                });

                break;
            case PARTIAL_UPDATE_NEEDED:
            case UPDATE_NEEDED:
                // Both download states share the setup below; only the label differs,
                // "tour_state_update" for a partial download.
                state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_initial"));

                if(tourDLState == TourState.PARTIAL_UPDATE_NEEDED)
                    state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_update"));

                stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
                progresspercentage.setVisibility(View.INVISIBLE);
                stateImage.setVisibility(View.VISIBLE);

                blocStateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        try {
                            // Saving the offline map is wrapped so that an exception there does
                            // not stop the asset download that follows.
                            saveMapOffline(mTour);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The download process is chosen by precedence: the tour's
                        // "tour_download_process" property over the theme's
                        // "theme_download_process", over the default "Complete".
                        String defAssetDlProcess = "Complete";
                        String defAssetDlProcessTheme = ThemeManager.getInstance().getPropertyString("theme_download_process");
                        if (defAssetDlProcessTheme != null)
                            defAssetDlProcess =  defAssetDlProcessTheme;


                        String assetDlProcessTour = TourMLManager.getInstance().getProperty(mTour,"tour_download_process");
                        if (assetDlProcessTour != null)
                            defAssetDlProcess =  assetDlProcessTour;

                        DownloadManager.getInstance().setDownloadProcess(defAssetDlProcess);

                        // Every callback below posts its work with runOnUiThread, so views are
                        // touched on the main thread whatever thread the download manager uses.
                        DownloadManager.getInstance().downloadTourAssets(context, mTour, dataPersistence, new DownloadAssetHandler() {
                            @Override
                            public void onStartDownload() {

                                TourActivity.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        // Moving to DOWNLOADING shows the progress ring and turns
                                        // a tap on the block into a pause.
                                        tourDLState = TourState.DOWNLOADING;
                                        updateState();
                                    }
                                });

                            }

                            @Override
                            public void onDownloadedAllAssets() {
                                Log.d(LOGTAG, "ON COMPLETE DL ASSET TOUR");

                                TourActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tourDLState = TourState.DOWNLOADED;
                                        updateState();
                                    }
                                });

                            }

                            @Override
                            public void onDownloadingAllAssets(final int loadingPercentage, double count, double total) {

                                TourActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each progress report redraws the ring and its text with
                                        // the percentage, for example "42% ".
                                        progresspercentage.setProgress(loadingPercentage, getResources().getColor(R.color.tour_progress_circle_bg) );
                                        String progressCircleTxt = loadingPercentage + "% ";

                                        progresspercentage.setText(progressCircleTxt);
                                    }
                                });
                            }

                            @Override
                            public void onFailureDownloadTask(String errorMessage, final Throwable throwable) {

                                TourActivity.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        final String error = TranslationManager.getInstance().getTranslationForDefaultLocale(context,"ui_error");
                                        // Shows the throwable's message under the translated error
                                        // title, then moves back to UPDATE_NEEDED so a tap starts
                                        // a new download.
                                        OrpheoApplication.displayMessage(context,error,throwable.getMessage());

                                        tourDLState = TourState.UPDATE_NEEDED;
                                        updateState();
                                    }
                                });
                            }

                            @Override
                            public void onCancelDownloadTask(String message) {
                                Log.d(LOGTAG, "Download Canceled ");
                                TourActivity.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A cancelled download also returns to UPDATE_NEEDED,
                                        // which lets the user restart it with a tap.
                                        tourDLState = TourState.UPDATE_NEEDED;
                                        updateState();
                                    }
                                });
                            }
                        });
                    }
                });

                // Tours guarded by a QR code start downloading without a tap, once: after a failed
                // or cancelled download sets UPDATE_NEEDED again, a tap starts the next one.
                if (TourMLManager.getInstance().getProperty(mTourRef, "tour_qrcode")!=null && !qrCodeDownloadStarted) {
                    qrCodeDownloadStarted = true;
                    blocStateLayout.performClick();
                }

                break;

            case DOWNLOADED:
                state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_downloaded"));
                stateImage.setImageResource(R.drawable.mediacontroller_play_selector);

                progresspercentage.setVisibility(View.INVISIBLE);

                blocStateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The tour that was current before this one is read first, then mTour is
                        // made current; the earlier one is what startNextActivity receives.
                        Tour tour = TourMLManager.getInstance().getCurrentTour();
                        TourMLManager.getInstance().setCurrentTour(mTour);

                        /*check site presence*/
                        if (ThemeManager.getInstance().isProperty("site_attendance_check")){

                            if (!getResources().getBoolean(R.bool.ble_site_attendance_disable_check)){

                                // Without an active BLE scan the user cannot be placed on site, so
                                // the tour is refused just as when isInSite returns false.
                                if (BleTriggeringManager.getInstance().getBleScan()!=null) {
                                    BleTriggeringManager.getInstance().setCurrentTourId(mTour.getId());

                                    boolean isInSite = BleTriggeringManager.getInstance().getBleScan().isInSite();
                                    if (isInSite)
                                        startNextActivity(tour);
                                    else // warn you aren't on site.
                                        displayPopUpNotAllowed();
                                }else {//warn you aren't on site.
                                    displayPopUpNotAllowed();
                                }
                            } else
                                startNextActivity(tour);

                        } else {
                            startNextActivity(tour);
                        }
                    }
                });

                /*automatically start the tour if configured*/
                if (context.getResources().getBoolean(R.bool.tours_auto_skip_if_already_downloaded))
                    blocStateLayout.performClick();

                break;

            case DOWNLOADING:

                state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_downloading"));
                // Clearing the icon leaves only the progress ring visible while assets download.
                stateImage.setImageResource(0);
                progresspercentage.setVisibility(View.VISIBLE);

                blocStateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A tap while downloading pauses; pauseDownloadAssetsTour sets PAUSED
                        // again and also pauses the running task.
                        tourDLState = TourState.PAUSED;
                        updateState();
                        pauseDownloadAssetsTour();
                    }
                });

                break;
            case PAUSED:
                state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_paused"));
                stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
                progresspercentage.setVisibility(View.INVISIBLE);

                blocStateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Resuming needs a live connection; without one the critical-error popup
                        // appears, and its OK button closes the activity.
                        if(Connection.isInternetConnected(context))
                            resumeDownloadAssetsTour();
                        else
                            onCriticalError();
                    }
                });



                break;
            default:
                break;
        }
    }

    /**
     * Explains that attendance on site is required, in a popup with only an OK button; closing it
     * leaves the user on this screen.
     */
    private void displayPopUpNotAllowed() {

        String title = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "ui_error");
        String content = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "access_denied_because_attendance_is_required");
        Popup popupOkOnly = new Popup(context);
        popupOkOnly.hideCancelButton();
        popupOkOnly.show(title, content, new Popup.IPopupButtonListener() {
            @Override
            public void onOk() {
            }

            @Override
            public void onCancel() {
            }
        });

    }

    /**
     * Finds the tour's stop shown with the "mapbox" view and queues an offline tile region that
     * covers its downloaded markers; a tour with no such stop saves no map.
     */
    private void saveMapOffline(Tour tour) {

        Stop stop = TourMLManager.getInstance().getStopByView(tour, "mapbox");

        if (stop != null) {

            /*bounding box*/
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();

            /*Go into each asset */
            if (stop.getAssetRefList() != null) {
                for (AssetRef stopAssetRef : stop.getAssetRefList()) {

                    /*Assets detecting markers*/
                    if (stopAssetRef.getUsage().equals("marker_downloaded")) {

                        for (Asset asset : mTour.getAssetList()) {

                            if (stopAssetRef.getId().equals(asset.getId())) {

                                /*Extract the geolocation of the asset*/
                                PropertySet propertySet = asset.getPropertySet();

                                Double longitude = null, latitude = null;

                                if (propertySet != null) {
                                    if (propertySet.getList() != null) {
                                        for (Property property : propertySet.getList()) {
                                            // A value that does not parse as a double is printed
                                            // and skipped, so that asset adds no point unless
                                            // another property supplies the number.
                                            try {
                                                if (property.getName().equals("longitude")) {
                                                    longitude = Double.parseDouble(property.getProperty());
                                                }
                                                if (property.getName().equals("latitude")) {
                                                    latitude = Double.parseDouble(property.getProperty());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // This check runs after each property once both
                                            // coordinates are known, so the same point can be
                                            // included more than once; the bounding box is the
                                            // same either way.
                                            if (longitude != null && latitude != null) {
                                                bounds.include(new LatLng(latitude, longitude));
                                            }

                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

            Log.d(LOGTAG, "Save MapOffline");

            OfflineManager offlineManager = OfflineManager.getInstance(context);

             /*Define region*/
            OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                    StopMapBoxFragment.getStyleURL(context,stop),
                    bounds.build(),
                    OFFLINE_MIN_ZOOM_TO_SAVE,
                    OFFLINE_MAX_ZOOM_TO_SAVE,
                    context.getResources().getDisplayMetrics().density);

            /*Set metaData*/
            byte[] metadata;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(OFFLINE_JSON_FIELD_REGION_NAME, stop.getTitle());
                String json = jsonObject.toString();
                // The metadata is the JSON object's text as bytes; if encoding fails it is null
                // and the region is still created.
                metadata = json.getBytes();
            } catch (Exception exception) {
                Log.e(LOGTAG, "Failed to encode metadata: " + exception.getMessage());
                metadata = null;
            }

             /* Create the offline region and launch the download */

            offlineManager.createOfflineRegion(definition, metadata, new OfflineManager.CreateOfflineRegionCallback() {
                @Override
                public void onCreate(OfflineRegion offlineRegion) {

                    // Setting the region active starts the tile download; the observer below only
                    // logs progress and errors and never changes the activity's state.
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);



                    // Monitor the download progress using setObserver
                    offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                        @Override
                        public void onStatusChanged(OfflineRegionStatus status) {
                            // Compute a percentage
                            double percentage = status.getRequiredResourceCount() >= 0
                                    ? 100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount() :
                                    0.0;
                            Log.e(LOGTAG, "percentage : " + percentage);

                            if (status.isComplete()) {
                                // Download complete
                                Log.e(LOGTAG, "Region downloaded successfully.");
                            } else if (status.isRequiredResourceCountPrecise()) {
                            }
                        }

                        @Override
                        public void onError(OfflineRegionError error) {
                            Log.e(LOGTAG, "onError reason: " + error.getReason());
                            Log.e(LOGTAG, "onError message: " + error.getMessage());
                        }

                        @Override
                        public void mapboxTileCountLimitExceeded(long limit) {
                            Log.e(LOGTAG, "Mapbox tile count limit exceeded: " + limit);
                        }
                    });


                }

                @Override
                public void onError(String error) {

                    Log.e(LOGTAG, "Error: " + error);
                }
            });
        }
    }

    /**
     * The state changes to PAUSED before the task is paused; with no running task only the label
     * changes.
     */
    private void pauseDownloadAssetsTour() {
        tourDLState = TourState.PAUSED;
        updateState();

        DownloadAssetsTask downloadAssetsTask = DownloadManager.getInstance().getDownloadAssetsTask();
        if (downloadAssetsTask != null) {
            downloadAssetsTask.pause();
        }

    }

    /**
     * Resumes the running task only when an asset is still in progress; otherwise it falls back to
     * PARTIAL_UPDATE_NEEDED, whose tap starts a new download of the assets still missing.
     */
    private void resumeDownloadAssetsTour() {
        tourDLState = TourState.DOWNLOADING;
        updateState();

        DownloadAssetsTask downloadAssetsTask = DownloadManager.getInstance().getDownloadAssetsTask();
        if (downloadAssetsTask != null) {

            if (DownloadManager.getInstance().getCurrentAssetDownloading() != null) {
                downloadAssetsTask.resume();
            } else {
                tourDLState = TourState.PARTIAL_UPDATE_NEEDED;
                updateState();
            }
        } else {
            tourDLState = TourState.PARTIAL_UPDATE_NEEDED;
            updateState();
        }
    }

    /**
     * Reports a download or connection failure in a popup with only an OK button, and OK finishes
     * the activity.
     */
    private void onCriticalError() {

        String title = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_fail_download");
        String content = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "loading_internet_problem");
        Popup popupOkOnly = new Popup(context);
        popupOkOnly.hideCancelButton();
        popupOkOnly.show(title, content, new Popup.IPopupButtonListener() {
            @Override
            public void onOk() {
                TourActivity.this.finish();
            }

            @Override
            public void onCancel() {
            }
        });

    }

    /**
     * Opens the activity whose class name is in the "intent_menu" string resource, with NEW_TASK
     * and CLEAR_TOP set; a null tour sends an empty id, and a class name that cannot be found is
     * only printed.
     */
    protected void startNextActivity(Tour tour) {

        String id = tour != null ? tour.getId() : "";

        try {
            String className =  getResources().getString(R.string.intent_menu) ;
            Class<?> c = Class.forName(className);
            Intent intent = new Intent(this, c);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_RESTORE_TOUR_ID,id);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }
}
