/*
 * Runs the loading screen: it fetches an application description, that application's assets and
 * each tour it references, then opens the next screen. onResume calls loadData once. loadData
 * registers the stored default servers and checks them. If a server is reachable,
 * downloadApplication runs; if not, the saved copy of the application is read from persistence.
 * Both paths reach processApplication, and each later step (downloadAssetsApplication,
 * downloadTours, downloadTourAssets) starts the next one from its asynchronous callback. Those
 * callbacks share the nbToursDownloaded counter, and when it reaches the tour count,
 * startNextActivity leaves, first letting the optional three-part Lottie animation finish.
 */
package com.aldenor.orpheodroidui.loading;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.analytics.FirebaseAnalytics;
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
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.ApplicationMetadata;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidutils.IO;

public class FullLoadingActivity extends Activity {

    private Thread loadingThread;
    private TourMLDownload dataDownload;
    /**
     * Created in loadData, and onResume treats a non-null value as proof that loading has already
     * started. Every later step uses this one instance for saved-state checks and downloads.
     */
    private IDataPersistence dataPersistence;
    /**
     * Read from persistence in loadData. It is used to build the application download URL and to
     * test whether a saved copy exists for offline start.
     */
    private String applicationID = null;

    private RelativeLayout lottieLayout;
    private LottieAnimationView lottieViewIntro;
    private LottieAnimationView lottieViewLoop;
    private LottieAnimationView lottieViewOutro;

    private RelativeLayout defaultLayout;
    private ProgressBar progressBar;
    private TextView infos;

    /**
     * Set only in onCreate, and only when all three animation JSON assets exist. startNextActivity
     * waits for the animations only when this is true.
     */
    private boolean useLottie = false;
    /**
     * Set on the loop animation's first repeat rather than on its end, because a looping animation
     * never ends on its own. So at least one full cycle of the loop plays before the outro can
     * start.
     */
    private boolean lottieAnimationLoopFinished = false;
    private boolean lottieAnimationOutroFinished = false;


    /**
     * Counts tours whose assets are all on the device. Each tour adds one, whether its sources
     * were already saved, it had no asset list, or its asset download finished.
     * checkAndStartNextActivity compares this count with the application's tour reference count.
     */
    private int nbToursDownloaded = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);


        defaultLayout = (RelativeLayout) findViewById(R.id.loading_default_layout);
        infos = (TextView) findViewById(R.id.loading_infos);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress_circle);

        lottieLayout = (RelativeLayout) findViewById(R.id.loading_lottie_layout);
        lottieViewIntro = (LottieAnimationView) findViewById(R.id.loading_lottie_view_intro);
        lottieViewLoop = (LottieAnimationView) findViewById(R.id.loading_lottie_view_loop);
        lottieViewOutro = (LottieAnimationView) findViewById(R.id.loading_lottie_view_outro);

        // The Lottie mode needs all three animation files. If any one is missing, the default
        // layout with its progress circle and info text stays on screen.
        if(IO.isAssetExists(this, "loading_animation_intro.json") && IO.isAssetExists(this, "loading_animation_loop.json")
                && IO.isAssetExists(this, "loading_animation_outro.json")) {
            useLottie = true;

            defaultLayout.setVisibility(View.INVISIBLE);
            lottieLayout.setVisibility(View.VISIBLE);

            lottieViewIntro.setAnimation("loading_animation_intro.json");
            lottieViewIntro.loop(false);

            lottieViewLoop.setAnimation("loading_animation_loop.json");
            lottieViewLoop.loop(true);

            lottieViewOutro.setAnimation("loading_animation_outro.json");
            lottieViewOutro.loop(false);

            // The animations form a chain. The intro's end starts the loop, the loop's start swaps
            // which view is visible, the loop's first repeat sets a flag, and startNextActivity
            // later plays the outro, whose end sets the second flag.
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
                    Log.e("DEBUG", "onAnimationRepeat");
                }
            });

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
                    lottieAnimationLoopFinished = true;
                }
            });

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

            lottieViewIntro.playAnimation();
        }

    }

    @Override
    public void onResume(){
        super.onResume();

        // The load runs on the first resume only: a later one (e.g. the screen turned on again)
        // lets the running load go on, which counts its tours and registers its servers once.
        if (dataPersistence == null) {
            loadData();
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, this.getResources().getString(R.string.analytics_screen_loading), this.getResources().getString(R.string.analytics_screen_loading));
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        // Only in visioguide mode, and only when the visio_disable_power_button resource is true.
        // Losing focus then sends ACTION_CLOSE_SYSTEM_DIALOGS, which asks the system to close
        // dialogs such as the notification shade that took focus from this screen.
        if(VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button) ){
            if(!hasFocus){
                Intent closeDialog = new Intent (Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }


    private void loadData() {
        this.infos.setText(
                TranslationManager.getInstance().getTranslationForDefaultLocale(
                getApplicationContext(),
                "loading_data_synchro")
        );

        // These objects must exist before the server check below, because its callback reaches
        // downloadApplication, which uses dataDownload, dataPersistence and applicationID.
        this.dataPersistence = new DataFilesPersistence(this);
        this.dataDownload = new TourMLDownload();
        this.applicationID = this.dataPersistence.getApplicationId();

        //list of default servers
        String[] serverURIs = dataPersistence.getServerURIs();

        // Each stored URI is registered as its own Server, so the check below can choose any
        // reachable one. A URI that appears twice is added twice.
        for (String sURI : serverURIs) {
            Server srv = new Server();
            srv.setName("AldeNor");
            srv.setUri(sURI);
            ServerManager.getInstance().addServer(srv);
        }

        // A non-null server in the callback means at least one registered server answered. With
        // null, the app can still start offline from a previously saved application; if none is
        // saved, the popup's OK button finishes the activity.
        ServerManager.getInstance().checkServers(this, new ServerHandler() {

            @Override
            public void onCheckedServers(Server server) {
                if(server!=null){
                    downloadApplication();
                }else{
                    Log.e("DEBUG", "NO SERVER AVAILABLE FOUND !");
                    String message = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_no_server_found");
                    Toast.makeText(FullLoadingActivity.this, message, Toast.LENGTH_SHORT).show();

                    // If server unavailable and app config exists we launch it
                    if(dataPersistence.isApplicationSaved(applicationID)){
                        loadApplication();
                    }else {
                        String lbl_error_title = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                        String lbl_error_message = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");

                        progressBar.setVisibility(View.GONE);

                        Popup popup = new Popup(FullLoadingActivity.this);
                        popup.hideCancelButton();
                        popup.show(lbl_error_title, lbl_error_message, new Popup.IPopupButtonListener() {
                            @Override
                            public void onOk() {
                                finish();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }

                }
            }

        });

    }


    private void downloadApplication() {
        // The URL is always built from the first default server URI, not from the server the check
        // selected. For example, a base "S/" with application ID 42 and version 7 gives
        // "S/app/42?versionID=7". With no version ID, the query part is left off.
        String appUri = dataPersistence.getServerURIs()[0] +
                "app/" + this.applicationID;

        if(dataPersistence.getVersionId()!=null){
            appUri  = appUri + "?versionID=" + dataPersistence.getVersionId();
        }

        Log.d("DEBUG", "sortApplicationAssets ***"+ appUri + "***");
        dataDownload.downloadApplication(FullLoadingActivity.this, appUri, dataPersistence, new DownloadHandler() {

            @Override
            public void onFailure(Throwable throwable) {

                // A failed download still lets the app start when an earlier run saved this
                // application. The error popup appears only when there is nothing to fall back on.
                if(dataPersistence.isApplicationSaved(applicationID)){
                    loadApplication();
                }else{
                    String lbl_error_title = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");

                    Log.e("DEBUG", lbl_error_title + throwable.getMessage());

                    String lbl_error_message = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");

                    progressBar.setVisibility(View.GONE);

                    Popup popup = new Popup(FullLoadingActivity.this);
                    popup.hideCancelButton();
                    popup.show(lbl_error_title, lbl_error_message, new Popup.IPopupButtonListener() {
                        @Override
                        public void onOk() {
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }

            @Override
            public void onDownloadedApplication(Application application) {
                Log.d("DEBUG", "download application success ");
                processApplication(application);
            }

        });
    }


    private void loadApplication(){

        Log.d("DEBUG", "loadApplication");

        // A null application on success does nothing further, so the screen keeps showing the
        // loader. A load failure shows the closing error popup.
        dataPersistence.getApplicationById(applicationID, new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                if(application != null)
                    processApplication(application);
            }

            @Override
            public void onFailure(Throwable throwable) {
                String lbl_error_title = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                String lbl_error_message = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");

                displayError(lbl_error_title, lbl_error_message);
            }

        });

    }

    private void processApplication(final Application application){

        // The application is made current before anything else, so the managers initialised below
        // and later screens see the same application.
        TourMLManager.getInstance().setCurrentApplication(application);

        Log.d("DEBUG", "application id : "+application.getId());
        Log.d("DEBUG", "download assets");

        boolean isLocalServerConfigurator = false;

        ApplicationMetadata applicationMetadata = application.getApplicationMetadata();
        // Each Config that has a property list is turned into one candidate local server. Names
        // are compared without regard to case. If a property appears more than once, the last
        // value wins. The candidate is registered only when both the IP and the URI were found.
        if(applicationMetadata!=null && application.getApplicationMetadata().getConfigList()!=null){
            for(Config conf : application.getApplicationMetadata().getConfigList()){
                if(conf.getPropertySet()!=null && conf.getPropertySet().getList()!=null){
                    Server server = new Server();
                    for(Property prop : conf.getPropertySet().getList()){
                        if(prop.getName().equalsIgnoreCase("server_local_ip")){
                            server.setIp(prop.getProperty());
                        }
                        if(prop.getName().equalsIgnoreCase("server_local_uri")){
                            server.setUri(prop.getProperty());
                        }
                    }

                    if(server.getUri()!=null && server.getIp()!=null){
                        isLocalServerConfigurator = true;
                        ServerManager.getInstance().addServer(server);
                    }
                }
            }
        }

        // Theme and translations are initialised from this application before
        // downloadAssetsApplication reads theme_download_process and before startNextActivity
        // reads theme_loading_animation.
        ThemeManager.getInstance().init(application);
        TranslationManager.getInstance().init(application);

        // When a local server was added, the servers are checked again so the local one can be
        // chosen. Otherwise the server from the first check is reused, which may be null when the
        // app is starting offline.
        if(isLocalServerConfigurator){
            ServerManager.getInstance().checkServers(FullLoadingActivity.this, new ServerHandler() {

                @Override
                public void onCheckedServers(Server server) {
                    downloadAssetsApplication(server, application);
                }
            });
        }else{
            downloadAssetsApplication(ServerManager.getInstance().getCheckedServer(), application);
        }

    }

    private void downloadAssetsApplication(final Server server, final Application application){
        // A null server skips the application asset download and goes straight to downloadTours,
        // where only tours already saved can be loaded.
        if(server!=null){
            String downloadProcess = "";

            // When the theme has no "theme_download_process" property, the download process is set
            // to an empty string.
            if(ThemeManager.getInstance().getPropertyString("theme_download_process")!=null){
                downloadProcess = ThemeManager.getInstance().getPropertyString("theme_download_process");
            }

            DownloadManager.getInstance().setDownloadProcess(downloadProcess);

            DownloadManager.getInstance().downloadApplicationAssets(this, application, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                    Log.d("FLA-", "St dl app assets");
                }

                @Override
                public void onDownloadedAllAssets() {
                    // Tours are requested only after every application asset has downloaded, so
                    // any failure here stops the chain at the error popup.
                    downloadTours(application, server);
                }

                @Override
                public void onFailureDownloadTask(String name, Throwable throwable) {
                    String lbl_error_title = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                    String lbl_error_message = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");
                    displayError(lbl_error_title, lbl_error_message);
                }
            });
        }else{
            downloadTours(application, server);
        }
    }


    private void downloadTours(final Application application, Server server) {

        // Each tour reference starts its own asynchronous chain. The tours can finish in any
        // order, and only the shared counter tells when all of them are done.
        for(final TourRef tourRef : application.getTourRefList()){



            // Without a server, only already saved tours can be loaded
            if(server == null) {
                if(this.dataPersistence.isTourSaved(tourRef.getId())){
                    dataPersistence.getTourById(tourRef.getId(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadTour(Tour tour) {
                            downloadTourAssets(application, tour);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            String lbl_error_title = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                            String lbl_error_message = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");
                            displayError(lbl_error_title, lbl_error_message);
                        }
                    });

                }else{
                    String lbl_error_title = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                    String lbl_error_message = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");

                    displayError(lbl_error_title, lbl_error_message);

                }
            }else {

                // The server URI is joined directly to the tour path, so the path's form, with or
                // without a leading separator, decides the final URL.
                String tourUrl = server.getUri()+tourRef.getPath();

                if(dataPersistence.getVersionId()!=null){
                    tourUrl += "?versionID=" + dataPersistence.getVersionId();
                }

                // Point the tour URL at the checked server instead of the default one
                for (String surl : dataPersistence.getServerURIs()) {
                    // Only the first default URI that actually changes the URL is replaced. For
                    // example, with default URIs A and B and checked server C, a URL starting with
                    // A becomes C followed by the rest of the URL. A URL that contains neither A
                    // nor B stays as it is.
                    String replacedUrl = tourUrl.replace(surl, ServerManager.getInstance().getCheckedServer().getUri());
                    if (!replacedUrl.equals(tourUrl)) {
                        tourUrl = replacedUrl;
                        break;
                    }
                }

                dataDownload.downloadTour(FullLoadingActivity.this, tourUrl, dataPersistence, new DownloadHandler() {

                    @Override
                    public void onFailure(Throwable throwable) {
                        String lbl_error_title = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                        String lbl_error_message = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");
                        displayError(lbl_error_title, lbl_error_message);
                    }

                    @Override
                    public void onDownloadedTour(Tour tour) {
                        downloadTourAssets(application, tour);
                    }

                });
            }

        }
    }

    private void downloadTourAssets(final Application application, Tour tour){

        if(tour!=null){
            if(tour.getAssetList()!=null){

                boolean allSourcesAreSaved= true;

                // Every source of every asset is checked, and one unsaved source is enough to
                // download the whole tour's assets. Assets with a null or empty source list count
                // as present.
                for(Asset asset : tour.getAssetList()){
                    if(asset.getSourceList()!=null &&  asset.getSourceList().size()>0){
                        for(Source src : asset.getSourceList()){
                            if(!this.dataPersistence.isSourceSaved(src.getUri())){
                                allSourcesAreSaved = false;
                            }
                        }
                    }
                }

                // A tour whose sources are all saved counts as done at once, with no download.
                // That lets a fully cached tour finish without network access.
                if(allSourcesAreSaved){
                    //no need to download assets
                    nbToursDownloaded++;
                    checkAndStartNextActivity(application);

                }else{
                    // The per-tour count is raised only when the whole asset set reports success.
                    // A cancelled task only logs and is never counted, so loading cannot finish on
                    // that path.
                    DownloadManager.getInstance().downloadTourAssets(FullLoadingActivity.this, tour, dataPersistence, new DownloadAssetHandler() {

                        @Override
                        public void onStartDownload() {

                        }

                        @Override
                        public void onDownloadedAllAssets() {
                            nbToursDownloaded++;
                            checkAndStartNextActivity(application);
                        }

                        @Override
                        public void onFailureDownloadTask(String name, Throwable throwable) {
                            String lbl_error_title = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
                            String lbl_error_message = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");

                            displayError(lbl_error_title, lbl_error_message);
                        }

                        @Override
                        public void onCancelDownloadTask(String name) {
                            Log.d("DEBUG", "onCancelDownloadTask");
                        }

                    });
                }

            }else{
                //no asset in this tour
                nbToursDownloaded++;
                checkAndStartNextActivity(application);
            }
        }else{
            String lbl_error_title = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "loading_download_app_failed");
            String lbl_error_message = TranslationManager.getInstance().getTranslationForDefaultLocale(FullLoadingActivity.this, "loading_internet_problem");

            displayError(lbl_error_title, lbl_error_message);

        }
    }

    private void checkAndStartNextActivity(Application application){
        // For example, with three tour references, the first two completions only raise the
        // counter. The third makes it equal to 3 and starts the next screen.
        if(this.nbToursDownloaded == application.getTourRefList().size())
            startNextActivity();
    }

    private void displayError(final String title, final String message){
        // Posting to the UI thread lets this method be called from any download or persistence
        // callback. The progress circle is hidden and the popup's only button closes the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);

                Popup popup = new Popup(FullLoadingActivity.this);
                popup.hideCancelButton();
                popup.show(title, message, new Popup.IPopupButtonListener() {
                    @Override
                    public void onOk() {
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }


    private void startNextActivity(){
        Log.d("DEBUG", "startNextActivity");

        String lottieLoading = ThemeManager.getInstance().getPropertyString("theme_loading_animation");

        // A non-empty theme_loading_animation property replaces the built-in animation sequence.
        // LottieActivity receives that value under the LOTTIE_JSON extra, and this activity
        // finishes right away.
        if(lottieLoading!=null && lottieLoading.length()>0){
            Intent lottieIntent = new Intent(FullLoadingActivity.this, LottieActivity.class);
            lottieIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            lottieIntent.putExtra("LOTTIE_JSON", lottieLoading);
            startActivity(lottieIntent);
            finish();
        }else{
            // The waits below sleep in a loop. On the UI thread this would freeze the screen and
            // stop the animations whose listeners set the flags being polled, so the waits run on
            // their own thread.
            Thread loadingThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // Wait for the loop animation to complete, then play the outro before leaving
                    if(useLottie){

                        // The flags are checked every 100 milliseconds, so leaving can lag the
                        // animation by up to that long. When useLottie is false, both waits are
                        // skipped and the next screen opens at once.
                        while (!lottieAnimationLoopFinished){
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // The outro is played through the UI thread, since animation views are
                        // changed there. The outro's listener then hides the loop view and shows
                        // the outro view.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lottieViewOutro.playAnimation();
                            }
                        });

                        while (!lottieAnimationOutroFinished){
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    try {

                        Class<?> cls = null;
                        // The next screen's class is named in a string resource, so the
                        // destination can change without changing this code. If no class with that
                        // name exists, the error is only printed and this screen stays open.
                        cls = Class.forName(FullLoadingActivity.this.getResources().getString(R.string.intent_loading_next_activity));

                        Intent homeIntent = new Intent(FullLoadingActivity.this, cls);

                        // NEW_TASK and CLEAR_TOP are added because the intent is sent from a
                        // background thread, and finishing right after means this loading screen
                        // does not stay in the back stack.
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        FullLoadingActivity.this.startActivity(homeIntent);
                        FullLoadingActivity.this.finish();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            loadingThread.start();
        }



    }

}
