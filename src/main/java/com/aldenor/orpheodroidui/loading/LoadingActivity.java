/*
 * Runs the app's startup sequence. Each resume registers candidate servers, checks them, and
 * downloads the application description, falling back to the saved copy. It then applies theme,
 * translation and default volume, downloads assets and preloaded tours, optionally starts BLE
 * beacon scanning once permissions are granted, and finally opens the next activity. loadData must
 * run first, because later steps read the dataPersistence and applicationID it sets. Errors go
 * through onError, whose popup buttons both lead to startNextActivity. The Lottie flags are
 * written by animator listeners on the UI thread and polled by a worker thread in
 * startNextActivity.
 */
package com.aldenor.orpheodroidui.loading;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.service.BleScanServiceCallBack;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.menu.trigger.api.IBleTriggering;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.IO;
import com.ubudu.beacon.ScanningStrategy;
import com.ubudu.indoorlocation.UbuduIndoorLocationManager;
import com.ubudu.indoorlocation.UbuduIndoorLocationSDK;
import com.ubudu.indoorlocation.UbuduResultListener;
import com.ubudu.indoorlocation.UbuduStartCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The LoadingActivity checks network connection and Servers availability to get data from API
 * It loads Application data but also Theme and Translation
 * Once it's done, it starts the next activity
 */
public class LoadingActivity extends Activity {

    /**
     * Status line; loadData fills it with the translated synchronisation message.
     */
    private TextView infos;
    /**
     * Spinner of the default layout; it is hidden (GONE) when neither a download nor a saved copy
     * of the application is available.
     */
    private ProgressBar progressBar;

    /**
     * Shown instead of defaultLayout only when all three Lottie animation assets are bundled.
     */
    private RelativeLayout lottieLayout;
    /**
     * Plays once at start; its end starts the loop view.
     */
    private LottieAnimationView lottieViewIntro;
    /**
     * Repeats until startNextActivity has waited for at least one full pass.
     */
    private LottieAnimationView lottieViewLoop;
    /**
     * Plays once after the loop; its end releases the wait in startNextActivity.
     */
    private LottieAnimationView lottieViewOutro;
    private RelativeLayout defaultLayout;

    /**
     * At most one popup is kept: each new popup dismisses the previous one before replacing it.
     */
    private Popup popup;

    /**
     * Created anew in loadData on every resume; source of the application ID, version ID, server
     * URIs and the saved application.
     */
    private IDataPersistence dataPersistence;

    /**
     * Downloader for the application description, recreated by each loadData call.
     */
    private TourMLDownload dataDownload;

    /**
     * Each permission is requested separately with its own code, so onRequestPermissionsResult can
     * tell which request is being answered.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 654;
    private final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 655;
    private final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 656;
    /**
     * Read in loadData; used to build the download URI and to find the saved copy when downloading
     * is not possible.
     */
    private String applicationID = null;
    /**
     * Set in onCreate only when all three animation assets exist; tells startNextActivity whether
     * to wait for the loop and outro.
     */
    private boolean useLottie = false;
    /**
     * Becomes true at the loop view's first repeat, that is after one complete pass; a worker
     * thread polls it every 100 ms.
     */
    private boolean lottieAnimationLoopFinished = false;
    /**
     * Becomes true when the outro ends; polled the same way before the next activity opens.
     */
    private boolean lottieAnimationOutroFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only binds views and prepares the animations; data loading starts in onResume, which
        // follows onCreate in the activity lifecycle.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        defaultLayout = (RelativeLayout) findViewById(R.id.loading_default_layout);
        infos = (TextView) findViewById(R.id.loading_infos);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress_circle);
        lottieLayout = (RelativeLayout) findViewById(R.id.loading_lottie_layout);
        lottieViewIntro = (LottieAnimationView) findViewById(R.id.loading_lottie_view_intro);
        lottieViewLoop = (LottieAnimationView) findViewById(R.id.loading_lottie_view_loop);
        lottieViewOutro = (LottieAnimationView) findViewById(R.id.loading_lottie_view_outro);

        // All three files must exist, otherwise the default layout with its spinner stays visible
        // and useLottie stays false.
        if(IO.isAssetExists(this,"loading_animation_intro.json") && IO.isAssetExists(this,"loading_animation_loop.json") && IO.isAssetExists(this,"loading_animation_outro.json")){
            useLottie = true;
            defaultLayout.setVisibility(View.INVISIBLE);
            lottieLayout.setVisibility(View.VISIBLE);
            lottieViewIntro.setAnimation("loading_animation_intro.json");
            // Intro and outro play once and the loop repeats; the flags below depend on this,
            // since only a repeating animation fires onAnimationRepeat.
            lottieViewIntro.loop(false);
            lottieViewLoop.setAnimation("loading_animation_loop.json");
            lottieViewLoop.loop(true);
            lottieViewOutro.setAnimation("loading_animation_outro.json");
            lottieViewOutro.loop(false);
            // Chains intro to loop: the loop starts the moment the intro ends.
            lottieViewIntro.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    lottieViewLoop.playAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    Log.e("DEBUG","onAnimationRepeat");
                }
            });
            // When the loop starts it takes the intro's place on screen.
            lottieViewLoop.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    lottieViewLoop.setVisibility(View.VISIBLE);
                    lottieViewIntro.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // Repeat fires at the end of each pass, so after the first pass the flag shows
                    // the loop has played in full at least once.
                    lottieAnimationLoopFinished = true;
                }
            });
            // When the outro starts it takes the loop's place; its end lets the worker thread open
            // the next activity.
            lottieViewOutro.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    lottieViewOutro.setVisibility(View.VISIBLE);
                    lottieViewLoop.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    lottieAnimationOutroFinished = true;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // Starts the chain; the later steps follow from the listeners above.
            lottieViewIntro.playAnimation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results arrive here for the separate requests made in startBleOrStartNextActivity.
        Log.e("DEBUG","onRequestPermissionsResult requestCode : "+requestCode);
        switch (requestCode) {
            // A location grant starts the scan only when all three BLE permissions are granted at
            // that moment. A location denial skips BLE and opens the next activity. An empty
            // result (cancelled request) does nothing.
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(checkBlePermissions()){
                        initBleSDKScan();
                    }

                } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
                    startNextActivity();
                }
                break;
            }
            // Bluetooth grants start the scan only when the other two permissions are also
            // granted; denials lead to no further step here.
            case MY_PERMISSIONS_REQUEST_BLUETOOTH: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && checkBlePermissions()) {
                    initBleSDKScan();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && checkBlePermissions()) {
                    initBleSDKScan();
                }
                break;
            }
        }
    }

    @Override
    public void onResume(){
        // Loading restarts on every resume, so returning from the Bluetooth settings screen opened
        // by displayPopupBleDisabled runs the whole sequence again.
        super.onResume();
        // Now When the Activity is resumes, start loading data
        loadData();

        // Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The same translated screen name is passed both as screen name and as class override.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_loading), getResources().getString(R.string.analytics_screen_loading));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only in visioguide mode with the resource flag set: on focus loss it broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS to close system dialogs that took focus.
        if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button) && !hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    /**
     * Sets up persistence and downloader, registers every stored server URI and the optional local
     * one, then asks ServerManager to check them. The check result leads to a download, to the
     * saved copy, or to an error popup.
     */
    private void loadData(){
        infos.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_data_synchro"));
        dataPersistence = new DataFilesPersistence(this);
        dataDownload = new TourMLDownload();
        applicationID = dataPersistence.getApplicationId();

        // servers
        for(String uri : dataPersistence.getServerURIs()){
            Server s = new Server();
            s.setName("Fabrikam");
            s.setUri(uri);
            ServerManager.getInstance().addServer(s);
        }

        // The local server is added only when the resource string is non-empty.
        String serverLocalUri = getResources().getString(R.string.server_uri_local);
        if (serverLocalUri != null && serverLocalUri.length() > 0) {
            Server s = new Server();
            s.setName("Local");
            s.setUri(getResources().getString(R.string.server_uri_local));
            ServerManager.getInstance().addServer(s);
        }

        // A non-null server means one answered. onFailure reuses the null branch, so a failed
        // check is handled as "no server found".
        ServerManager.getInstance().checkServers(this, new ServerHandler() {
            @Override
            public void onCheckedServers(Server server) {
                if (server != null) {
                    downloadApplication();
                } else {
                    Log.e("DEBUG", "NO SERVER AVAILABLE FOUND !");
                    // The toast appears only with an internet connection; offline, the code goes
                    // straight to the saved-copy fallback.
                    if (Connection.isInternetConnected(getApplicationContext())) {
                        String error = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_no_server_found");
                        Toast.makeText(LoadingActivity.this, error, Toast.LENGTH_SHORT).show();
                    }

                    // With no server, the app can still start from a previously saved application;
                    // without one, the error popup lets the user continue to the next activity.
                    if (dataPersistence.isApplicationSaved(applicationID)) {
                        loadApplication();
                    } else {
                        String error = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                        progressBar.setVisibility(View.GONE);
                        String message = TranslationManager.getInstance().getTranslationForDefaultLocale(LoadingActivity.this, "loading_internet_problem");
                        onError(error, message);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("DEBUG", "onFailure checkServers");
                onCheckedServers(null);
            }
        });

    }

    /**
     * Called only after checkServers reported a server, so getCheckedServer refers to a server
     * that answered.
     */
    private void downloadApplication(){
        // Built from the server that answered the check, whose URI ends with a slash. For example,
        // base/ plus app/ plus 42 gives base/app/42, and with version 3 it gives
        // base/app/42?versionID=3.
        String uri = ServerManager.getInstance().getCheckedServer().getUri()+"app/"+ applicationID;

        // Version
        if (dataPersistence.getVersionId() != null) {
            // With a stored version ID the request pins that version; without one, no query string
            // is added.
            uri += "?versionID=" + dataPersistence.getVersionId();
        }

        Log.d("DEBUG", "sortApplicationAssets ***" + uri + "***");
        // Success goes on to processApplication. Failure falls back to the saved copy, as in
        // loadData, or shows the error popup.
        dataDownload.downloadApplication(this, uri, dataPersistence, new DownloadHandler() {
            @Override
            public void onDownloadedApplication(Application application) {
                Log.d("DEBUG","download application success ");
                processApplication(application);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (dataPersistence.isApplicationSaved(applicationID)) {
                    loadApplication();
                } else {
                    String error = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                    Log.e("DEBUG", error + throwable.getMessage());
                    progressBar.setVisibility(View.GONE);
                    String message = TranslationManager.getInstance().getTranslationForDefaultLocale(LoadingActivity.this, "loading_internet_problem");
                    onError(error, message);
                }
            }
        });
    }

    private void loadApplication() {
        // Reads the saved application asynchronously; a non-null result goes through the same
        // processApplication path as a downloaded one.
        dataPersistence.getApplicationById(applicationID, new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                if (application != null) {
                    processApplication(application);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A read failure ends in the error popup, whose buttons open the next activity.
                String error = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                Log.e("DEBUG", error + throwable.getMessage());
                progressBar.setVisibility(View.GONE);
                String message = TranslationManager.getInstance().getTranslationForDefaultLocale(LoadingActivity.this, "loading_internet_problem");
                onError(error, message);
            }
        });
    }

    private void processApplication(final Application application) {

        // Sets the current application, registers local servers found in its configs, initialises
        // theme, translation and volume, then downloads assets from a server.
        Log.d("DEBUG", "application id : " + application.getId());
        Log.d("DEBUG", "download assets");
        TourMLManager.getInstance().setCurrentApplication(application);

        // Config
        boolean isLocal = false;
        // A config adds a server only when it has both server_local_ip and server_local_uri (names
        // compared ignoring case); if a name repeats, the last value wins.
        if (application.getApplicationMetadata() != null && application.getApplicationMetadata().getConfigList() != null) {
            for (Config config : application.getApplicationMetadata().getConfigList()) {
                if (config.getPropertySet() != null && config.getPropertySet().getList() != null) {
                    Server s = new Server();
                    for (Property property : config.getPropertySet().getList()) {
                        if (property.getName().equalsIgnoreCase("server_local_ip")) {
                            s.setIp(property.getProperty());
                        }
                        if (property.getName().equalsIgnoreCase("server_local_uri")) {
                            s.setUri(property.getProperty());
                        }
                    }
                    if (s.getUri() != null && s.getIp() != null) {
                        ServerManager.getInstance().addServer(s);
                        isLocal = true;
                    }
                }
            }
        }

        // Prepare Theme and Translation for application
        ThemeManager.getInstance().init(application);
        TranslationManager.getInstance().init(application);

        // Init Volume
        if (ThemeManager.getInstance().getProperty("theme_sound_default_volume") != null) {
            try {
                AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                // The theme value is a percentage of the music stream's maximum, with integer
                // division: 60 with a maximum of 15 gives 60*15/100 = 900/100 = 9. Flag 0 shows no
                // volume UI.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (ThemeManager.getInstance().getProperty("theme_sound_default_volume") * maxVolume / 100), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When a local server was added, servers are checked again so it can be chosen. The server
        // in the callback may be null, which downloadAssetsApplication handles.
        if(isLocal) {
            ServerManager.getInstance().checkServers(this, new ServerHandler() {
                @Override
                public void onCheckedServers(Server server) {
                    downloadAssetsApplication(server, application);
                }
            });
        } else {
            // Without local servers, the server from the first check is reused.
            downloadAssetsApplication(ServerManager.getInstance().getCheckedServer(), application);
        }
    }

    /**
     * The download mode defaults to "Complete" unless the theme sets theme_download_process. Both
     * success and failure of the asset download go on to the preloaded tours, so a failed asset
     * download does not block startup.
     */
    private void downloadAssetsApplication(final Server server, final Application application) {
        if (server != null) {
            String downloadProcess = "Complete";
            if (ThemeManager.getInstance().getPropertyString("theme_download_process") != null) {
                downloadProcess = ThemeManager.getInstance().getPropertyString("theme_download_process");
            }
            DownloadManager.getInstance().setDownloadProcess(downloadProcess);
            DownloadManager.getInstance().downloadApplicationAssets(getApplicationContext(), application, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {

                }

                @Override
                public void onDownloadedAllAssets() {
                    dlPreloadedTours(server, application);
                }

                @Override
                public void onFailureDownloadTask(String error, Throwable errorResponse) {
                    dlPreloadedTours(server, application);
                }
            });
        } else {
            // With no server, asset and tour downloads are skipped and startup goes on to BLE or
            // the next activity.
            Log.e("DEBUG", "NO SERVER AVAILABLE FOUND !");
            if (Connection.isInternetConnected(getApplicationContext())) {
                String error = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_no_server_found");
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }

            // Start BLE scan or next activity
            startBleOrStartNextActivity();
        }
    }

    /**
     * Counter and list are shared with the download callbacks below; dlPreloadedTours resets both
     * on each call.
     */
    private int nbTourDownloaded = 0;
    private List<TourRef> toursToDownload;
    /**
     * Collects the tour references flagged as preloaded and starts a full download of each against
     * the given server.
     */
    private void dlPreloadedTours(Server server, Application application){
        TourPresenter presenter = new TourPresenter();
        nbTourDownloaded = 0;
        toursToDownload = new ArrayList<>();
        if (application != null && application.getTourRefList() != null) {
            for (TourRef ref : application.getTourRefList()) {
                if (ref.isPreloaded()) {
                    toursToDownload.add(ref);
                }
            }
        }
        // The next step runs when the number of onDownloadTour callbacks equals the list size:
        // with 3 preloaded tours, the third callback continues. An empty list continues at once.
        if (toursToDownload.size() > 0) {
            for (TourRef tourRef : toursToDownload) {
                presenter.fullDownloadTour(this, server, tourRef, new TourPresenter.ITourHandler() {
                    @Override
                    public void onDownloadTour(Tour tour) {
                        nbTourDownloaded++;
                        if (nbTourDownloaded == toursToDownload.size()) {
                            // all preloaded tours are downloaded
                            startBleOrStartNextActivity();
                        }
                    }
                });
            }
        } else {
            // no preloaded tour
            startBleOrStartNextActivity();
        }
    }

    /**
     * Checks that location and bluetooth permissions are granted
     */
    private boolean checkBlePermissions() {
        // True only if location, Bluetooth and Bluetooth admin are all granted; any one missing
        // gives false.
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts beacon scanning with the Ubudu SDK or the bluetooth triggering SDK
     */
    private void initBleSDKScan() {
        Log.d("DEBUG","initBleSDKScan");
        // The Ubudu path takes precedence when both BLE resource flags are set; with neither set,
        // nothing starts here.
        if (getResources().getBoolean(R.bool.ble_use_ubudu_sdk)) {
            // check namespace in theme OR fallback to string
            String namespace = ThemeManager.getInstance().getPropertyString("ble_ubudu_namespace");
            // The namespace comes from the theme, then from resources; if both are empty, the scan
            // is skipped and the next activity opens.
            if (namespace == null || namespace.length() == 0) {
                namespace = getResources().getString(R.string.ble_ubudu_namespace);
            }

            if (namespace != null && namespace.length() > 0) {
                UbuduIndoorLocationSDK ubuduSDK = UbuduIndoorLocationSDK.getSharedInstance(getApplicationContext());
                UbuduIndoorLocationManager ubuduLocationManager = ubuduSDK.getIndoorLocationManager();
                // set parameters
                Integer thresholdRssiCount = ThemeManager.getInstance().getProperty("ble_ubudu_threshold_rssi_count");
                if (thresholdRssiCount == null) {
                    thresholdRssiCount = getResources().getInteger(R.integer.ble_ubudu_threshold_rssi_count);
                }

                Integer thresholdRssiDifference = ThemeManager.getInstance().getProperty("ble_ubudu_threshold_rssi_difference");
                if (thresholdRssiDifference == null) {
                    thresholdRssiDifference = getResources().getInteger(R.integer.ble_ubudu_threshold_rssi_difference);
                }

                Integer thresholdRssi = ThemeManager.getInstance().getProperty("ble_ubudu_threshold_rssi");
                if (thresholdRssi == null) {
                    thresholdRssi = getResources().getInteger(R.integer.ble_ubudu_threshold_rssi);
                }

                Integer foregroundPeriod = ThemeManager.getInstance().getProperty("ble_ubudu_foreground_ranging_scan_period");
                if (foregroundPeriod == null) {
                    foregroundPeriod = getResources().getInteger(R.integer.ble_ubudu_foreground_ranging_scan_period);
                }

                Integer backgroundPeriod = ThemeManager.getInstance().getProperty("ble_ubudu_background_ranging_scan_period");
                if (backgroundPeriod == null) {
                    backgroundPeriod = getResources().getInteger(R.integer.ble_ubudu_background_ranging_scan_period);
                }

                Integer foregroundBetweenScanPeriod = ThemeManager.getInstance().getProperty("ble_ubudu_foreground_ranging_between_scan_period");
                if (foregroundBetweenScanPeriod == null) {
                    foregroundBetweenScanPeriod = getResources().getInteger(R.integer.ble_ubudu_foreground_ranging_between_scan_period);
                }

                Integer backgroundBetweenScanPeriod = ThemeManager.getInstance().getProperty("ble_ubudu_background_ranging_between_scan_period");
                if (backgroundBetweenScanPeriod == null) {
                    backgroundBetweenScanPeriod = getResources().getInteger(R.integer.ble_ubudu_background_ranging_between_scan_period);
                }

                // Attractor thresholds are set on the manager before it is started below.
                ubuduLocationManager.setAttractorRssiDifferenceThreshold(thresholdRssiDifference);
                ubuduLocationManager.setAttractorChecks(thresholdRssiCount);

                ubuduLocationManager.setModeOfOperation(2); // 2 : no casting
                ubuduLocationManager.setBeaconScanningStrategy(new ScanningStrategy()
                        .setForegroundRangingScanPeriod(foregroundPeriod)
                        .setForegroundRangingBetweenScanPeriod(foregroundBetweenScanPeriod)
                        .setBackgroundRangingScanPeriod(backgroundPeriod)
                        .setBackgroundRangingBetweenScanPeriod(backgroundBetweenScanPeriod)
                        .setRssiThreshold(thresholdRssi)
                );

                // The namespace result is only logged; it does not gate the manager start or the
                // next activity.
                ubuduSDK.setNamespace(namespace, new UbuduResultListener() {
                    @Override
                    public void success() {
                        Log.i("DEBUG","namespace loaded successfully");
                    }

                    @Override
                    public void error(String s) {
                        Log.e("DEBUG",s);
                    }
                });

                // The next activity starts once the manager is started, at once when it is already
                // running, or after a logged start failure.
                if (!ubuduLocationManager.isStarted()) {
                    ubuduLocationManager.start(new UbuduStartCallback() {
                        @Override
                        public void onSuccess() {
                            Log.i("DEBUG","Ubudu Indoor Location SDK started successfully");
                            startNextActivity();
                        }

                        @Override
                        public void onFailure() {
                            Log.e("DEBUG","Ubudu Indoor Location SDK could not be started.");
                            startNextActivity();
                        }

                        @Override
                        public void onRestartedAfterContentAutoUpdated() {
                            Log.i("DEBUG","Ubudu Indoor Location SDK maps data files have been updated.");
                        }
                    });
                } else {
                    startNextActivity();
                }
            } else {
                startNextActivity();
            }

        } else if (getResources().getBoolean(R.bool.ble_use_sdk)) {
            // Bluetooth triggering needs API 21 (Lollipop) or later; older devices get an error
            // popup and then the next activity.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Log.d("DEBUG","LOLLIPOP");
                // Online, the config is recovered through an IBleTriggering implementation loaded
                // by class name, which needs a public no-argument constructor; zones, triggers and
                // beacons arrive as JSON strings.
                if(Connection.isInternetConnected(this)){
                    Log.d("DEBUG","isInternetConnected");
                    try {
                        IBleTriggering bleTriggering = (IBleTriggering)Class.forName("com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringV2").newInstance();
                        bleTriggering.recoverConfig(this, new IBleTriggering.RecoverBleTriggeringConfigHandler() {
                            @Override
                            public void onRecoverSuccess(String zones, String triggers, String beacons) {
                                startBleScan(zones, triggers, beacons);
                            }

                            @Override
                            public void onRecoverError() {
                                // A failed recovery shows the error popup, which leads on to the
                                // next activity.
                                onError(null,"Unable to recover bluetooth triggering config");
                            }
                        });

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Offline, the three JSON strings saved in shared preferences are reused; all
                    // three keys must be present to start the scan.
                    Log.d("DEBUG","check saving ble config");
                    SharedPreferences sp = getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, MODE_PRIVATE);

                    String zones = sp.getString("ble_triggering_zones", null);
                    String beacons = sp.getString("ble_triggering_beacons", null);
                    String triggers = sp.getString("ble_triggering_triggers", null);

                    if(zones!=null && beacons!=null && triggers!=null){
                        startBleScan(zones, triggers, beacons);
                    } else {
                        onError(null, "Unable to recover bluetooth triggering config");
                    }
                }


            }else {
                Log.d("DEBUG","Need Android > 5 in order to use bluetooth triggering");
                onError(null,"Need Android > 5 in order to use bluetooth triggering");
            }
        }
    }

    // call start scan ble
    private void startBleScan(String zones, String triggers, String beacons) {
        // check if bluetooth is enable!
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null when the Bluetooth service or hardware is unavailable. The scan
        // starts only with an existing, enabled adapter; otherwise the user is asked to open
        // Bluetooth settings.
        final BluetoothAdapter bluetoothAdapter;
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = null;
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Log.d("DEBUG","startBleScan");
            // stop the previous scan if any :
            if (BleTriggeringManager.getInstance().getBleScan() != null) {
                BleTriggeringManager.getInstance().getBleScan().stopScan();
            }
            // get theme value OR default value
            // exit notif delay
            Integer exitNotifDelay = ThemeManager.getInstance().getProperty("exit_museum_notif_delay");
            if (exitNotifDelay == null) {
                exitNotifDelay = getResources().getInteger(R.integer.ble_triggering_timeout_ble_recently_scanned);
            }
            // time avoid ping pong
            Integer timeAvoidPingPong = ThemeManager.getInstance().getProperty("ble_triggering_time_avoid_ping_pong");
            if (timeAvoidPingPong == null) {
                timeAvoidPingPong = getResources().getInteger(R.integer.ble_triggering_time_avoid_ping_pong);
            }
            // timeout to restart scan
            Integer timeoutRestartScan = ThemeManager.getInstance().getProperty("ble_triggering_timeout_restart_scan");
            if (timeoutRestartScan == null) {
                timeoutRestartScan = getResources().getInteger(R.integer.ble_triggering_timeout_restart_scan);
            }
            // timeout to send battery levels
            Integer timeoutSendBatteryLevels = ThemeManager.getInstance().getProperty("ble_triggering_period_send_battery_levels");
            if (timeoutSendBatteryLevels == null) {
                timeoutSendBatteryLevels = getResources().getInteger(R.integer.ble_triggering_period_send_battery_levels);
            }
            // timeout to send serial numbers
            Integer timeoutSendSerialNumbers = ThemeManager.getInstance().getProperty("ble_triggering_period_send_serial_numbers");
            if (timeoutSendSerialNumbers == null) {
                timeoutSendSerialNumbers = getResources().getInteger(R.integer.ble_triggering_period_send_serial_numbers);
            }

            // convert json into java class
            List<Zone> zonesObj = new Gson().fromJson(zones, new TypeToken<ArrayList<Zone>>(){}.getType());
            List<Beacon> beaconsObj = new Gson().fromJson(beacons, new TypeToken<ArrayList<Beacon>>(){}.getType());
            List<Trigger> triggersObj = new Gson().fromJson(triggers, new TypeToken<ArrayList<Trigger>>(){}.getType());

            // instanciate Ble scan service
            BleScan mBleScan = new BleScan(getApplicationContext(), zonesObj, triggersObj, beaconsObj, exitNotifDelay * 60 * 1000, timeAvoidPingPong * 1000, timeoutRestartScan * 1000, timeoutSendBatteryLevels * 60 * 1000, timeoutSendSerialNumbers * 60 * 1000);
            BleTriggeringManager.getInstance().setBleScan(mBleScan);

            // start scan
            mBleScan.startScan(new BleScanServiceCallBack() {
                @Override
                public void onSuccessStartScan() {
                    Log.d("DEBUG","OK ! mBleScan an OK");
                    startNextActivity();
                }

                @Override
                public void onErrorStartScan(String s) {
                    onError(null, "Unable to start scan : "+s);
                }

                @Override
                public void onScanServiceDestroyed() {
                    Log.w("DEBUG","WARNING ! service is finished, please restart a new one");
                }

                @Override
                public void onScanServiceTimedOut() {

                }

            });
        } else {
            displayPopupBleDisabled();
        }
    }

    /**
     * Shows an error popup, then starts the next activity
     *
     * @param title
     * @param error
     */
    private void onError(final String title, final String error) {
        // Every caller in this class passes a non-null error text, which Log.e needs; the title
        // may be null.
        Log.e("DEBUG", error);
        // Callers include download and SDK callbacks, so the popup is built on the UI thread. Both
        // buttons open the next activity, so an error never stops startup.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popup != null) {
                    popup.dismiss();
                }
                popup = new Popup(LoadingActivity.this);
                popup.setOKText(getString(R.string.ui_ok));
                popup.hideCancelButton();
                popup.show(title, error, new Popup.IPopupButtonListener() {
                    @Override
                    public void onOk() {
                        startNextActivity();
                    }

                    @Override
                    public void onCancel() {
                        startNextActivity();
                    }
                });
            }
        });
    }

    private void displayPopupBleDisabled() {
        // Yes opens the Bluetooth settings screen. Returning from it resumes this activity, and
        // onResume restarts loading. No skips BLE and opens the next activity.
        String bleDisabled = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_ble_disabled");
        if (popup != null) {
            popup.dismiss();
        }
        popup = new Popup(this);
        popup.setOKText(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "ui_yes"));
        popup.setCancelText(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "ui_no"));
        popup.show(null, bleDisabled, new Popup.IPopupButtonListener() {
            @Override
            public void onOk() {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }

            @Override
            public void onCancel() {
                startNextActivity();
            }
        });
    }

    /**
     * Starts the next activity when no BLE SDK is used
     * Else checks the BLE permissions (ACCESS_FINE_LOCATION, BLUETOOTH and BLUETOOTH_ADMIN)
     * and starts the BLE scan, or requests the missing permissions
     */
    private void startBleOrStartNextActivity() {

        // Neither BLE option configured: no permission is asked and the next activity opens at
        // once.
        if (!getResources().getBoolean(R.bool.ble_use_sdk) && !getResources().getBoolean(R.bool.ble_use_ubudu_sdk)) {
            startNextActivity();
        } else {
            // When the permissions are already granted, the scan starts directly; otherwise each
            // missing permission is requested in its own call with its own code, and
            // onRequestPermissionsResult continues.
            if (checkBlePermissions()) {
                initBleSDKScan();
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, MY_PERMISSIONS_REQUEST_BLUETOOTH);
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN);
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            }
        }
    }

    /**
     * Starts the next activity, after the outro animation when lottie is used
     */
    private void startNextActivity() {
        Log.d("DEBUG","startNextActivity");
        // A theme animation takes over: LottieActivity receives the JSON as the LOTTIE_JSON extra,
        // the flags start it with a cleared top, this activity finishes, and the local animations
        // are not waited for.
        String lottieJson = ThemeManager.getInstance().getPropertyString("theme_loading_animation");
        if (lottieJson != null && lottieJson.length() > 0) {
            Intent intent = new Intent(this, LottieActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LOTTIE_JSON", lottieJson);
            startActivity(intent);
            finish();
        } else {
            // Start Next Activity
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Without Lottie the next activity opens at once. With it, the thread waits
                    // for one full loop pass, starts the outro on the UI thread, and waits for the
                    // outro to end.
                    if(useLottie) {
                        while (!lottieAnimationLoopFinished) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Animation playback belongs on the UI thread, hence runOnUiThread
                                // from this worker.
                                lottieViewOutro.playAnimation();
                            }
                        });

                        while (!lottieAnimationOutroFinished) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    try {
                        // The next activity is named by its fully qualified class name in a string
                        // resource; it opens and this activity finishes.
                        Class classActivity = Class.forName(getResources().getString(R.string.intent_loading_next_activity));

                        Intent intent = new Intent(LoadingActivity.this, classActivity);
                        startActivity(intent);
                        finish();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


}
