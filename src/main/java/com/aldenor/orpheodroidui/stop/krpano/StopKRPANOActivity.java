/*
 * Shows a krpano 360° panorama from the current stop's downloaded assets inside a WebView.
 * onCreate sets up the WebView and starts downloading all the stop's assets. When every asset has
 * arrived, it switches to the UI thread, finds the "krpano" asset and calls launchKRPANO. That
 * method looks up the stored file by the asset's first source URI, and displayHTML turns that file
 * path into the unzipped folder and loads its 360.html. The WebView is paused, resumed and
 * destroyed along with the activity.
 */
package com.aldenor.orpheodroidui.stop.krpano;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopKRPANOActivity extends StopActivity {

    private ImageView mBackground;

    private RelativeLayout mLayout;

    private Asset assetKRPANO;
    private WebView mWebview;
    private ProgressBar mProgressBar;
    private IDataPersistence dataPersistence;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In visioguide mode with the resource flag on, losing focus broadcasts a request that
        // closes system dialogs, such as the power menu, that took the focus.
        if (VisioguideManager.isVisioguide(this)
                && getResources().getBoolean(R.bool.visio_disable_power_button)) {
            if (!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar
                .setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(
                        getApplicationContext(), "app_name_title_bar"));

        setContentView(R.layout.stop_krpano);

        mLayout = (RelativeLayout) findViewById(R.id.stop_krpano_layout);

        mBackground = (ImageView) findViewById(R.id.stop_krpano_background_imageview);

        mWebview = (WebView) findViewById(R.id.stop_krpano_webview);

        // The progress bar is hidden once the panorama page has loaded; it is looked up below,
        // before any page can load, because loading only starts after the downloads finish.
        mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }

        });

        // JavaScript and file access from file URLs let the local 360.html run the panorama player
        // and read its local files; universal access stays off, so those pages cannot reach other
        // origins.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Skipping the cache makes each load read the files from disk again.
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebview.getSettings().setUseWideViewPort(false);
        mWebview.getSettings().setLoadWithOverviewMode(false);

        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebview.setBackgroundColor(Color.BLACK);

        mProgressBar = (ProgressBar) findViewById(R.id.stop_krpano_progressbar);

        dataPersistence = new DataFilesPersistence(StopKRPANOActivity.this);

        // Replaces the translated app-name title set above with the stop's own title.
        mActionBar.setTitle(mStop.getTitle());

        // Downloads start only when the stop references assets and the tour lists some; otherwise
        // no panorama is loaded.
        if ((mStop.getAssetRefList() != null && mTour.getAssetList() != null)) {
            DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                    Log.d("KRPANO-", "Download Started mStop ID = " + mStop.getId() );
                }

                @Override
                public void onDownloadedAllAssets() {
                    // The WebView must be used on the UI thread, and launchKRPANO leads to
                    // loadUrl.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Asset krpanoAsset = TourMLManager.getInstance().getAsset(mTour, mStop, "krpano");
                            if(krpanoAsset != null){
                                launchKRPANO(krpanoAsset);
                            }
                        }
                    });
                }
            });
        }
    }

    private void launchKRPANO(final Asset asset){
        // Only the first source of the asset is looked up.
        if(asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    Log.e("DEBUG", "asset.getFilePath() " + sourceDB.getFilePath());
                    displayHTML(sourceDB);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the activity's pause on to the WebView so the page's work pauses with it.
        if(mWebview != null){
            mWebview.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mWebview != null){
            mWebview.onResume();
        }
        // Records this screen for analytics, using the same string for the screen name and the
        // class override.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_krpano), getResources().getString(R.string.analytics_screen_poi_krpano));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mWebview != null){
            mWebview.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back destroys the WebView and finishes directly, without the default back handling.
        mWebview.destroy();
        finish();
    }

    private void displayHTML(SourceDB sourceDB) {
        // the unzipped panorama lives in "zips" instead of "assets", without the ".zip" extension
        String sourceKRPANOPath = sourceDB.getFilePath().replace("assets", "zips").replace(".zip", "") + "/";
        Log.e("DEBUG", "sourceKRPANOPath html " + sourceKRPANOPath + "360.html");

        mWebview.loadUrl("file://" + sourceKRPANOPath + "360.html");
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
