/*
 * Shows a stop's 360 content as a local HTML page in a WebView. onCreate builds the views and
 * WebView settings, then asks DownloadManager for the stop's assets. When an asset whose ref usage
 * is "360" arrives, launchPOI is posted to the UI thread. It looks up that asset's first source in
 * persistence, and displayHTML loads 360.html from the unpacked folder. The progress bar stays
 * visible until a page finishes loading, and the activity lifecycle callbacks are passed on to the
 * WebView.
 */
package com.aldenor.orpheodroidui.stop.m360;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class Stop360Activity extends StopActivity
{
	private RelativeLayout mLayout;
	private ImageView mBackground;
	private WebView mWebview;
	private ProgressBar mProgressBar;

	/**
	 * Created in onCreate before the download starts; the download call and every later source
	 * lookup in launchPOI use this same instance.
	 */
	private IDataPersistence dataPersistence;

	private Asset asset360;

	@Override
    public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
        // Only in visioguide mode with the visio_disable_power_button flag set: losing window
        // focus, as when a system dialog opens, sends ACTION_CLOSE_SYSTEM_DIALOGS so that dialog
        // is dismissed.
        if(VisioguideManager.isVisioguide(this)){
    		if(this.getResources().getBoolean(R.bool.visio_disable_power_button)){
    			if(!hasFocus){
        			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        			sendBroadcast(closeDialog);
    			}
    		}
        }
	}

	@Override
	public void finishActivity()
	{
		this.finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedIntanceState)
	{
		super.onCreate(savedIntanceState);

		mActionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "app_name_title_bar"));

		this.setContentView(R.layout.stop_360);

		mLayout = (RelativeLayout)findViewById(R.id.stop_360_layout);
		mBackground = (ImageView)findViewById(R.id.stop_360_background_imageview);
		mWebview = (WebView)findViewById(R.id.stop_360_webview);
		mProgressBar = (ProgressBar)findViewById(R.id.stop_360_progressbar);

		// onPageFinished is the only place the spinner is hidden, so it stays on screen if no 360
		// asset is ever delivered or loaded.
		mWebview.setWebViewClient(new WebViewClient()
		{
			public void onPageFinished(WebView view, String url)
			{
				mProgressBar.setVisibility(View.GONE);
			}
		});

		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebview.getSettings().setBuiltInZoomControls(true);
		mWebview.getSettings().setAllowFileAccess(true);
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
		mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		mWebview.getSettings().setUseWideViewPort(true);
		mWebview.getSettings().setLoadWithOverviewMode(true);
		mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		dataPersistence = new DataFilesPersistence(this);

		// The download is requested only when the stop has asset refs and the tour has assets;
		// otherwise no page is ever loaded.
		if(mStop.getAssetRefList() != null && mTour.getAssetList() != null)
			DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler(){
				@Override
				public void onStartDownload()
				{
					Log.d("360", "Download started");
				}

				@Override
				public void onDownloadedAsset(DownloadAsset da)
				{
					// The handler is called once per downloaded asset of the stop; only refs with
					// usage "360" load a page, and each such asset would load it again.
					if(da.getAssetRef().getUsage().equals("360"))
					{
						Log.d("360", "360 is ready");
						final DownloadAsset downloadAsset = da;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Stop360Activity.this.launchPOI(downloadAsset.getAsset());
							}
						});
					}
				}
			});
	}

	private void launchPOI(Asset asset){
		// Only the first source of the asset is used; the path comes back asynchronously through
		// the persistence handler.
		if(asset.getSourceList() != null){
			if (asset.getSourceList().get(0) != null)
			{
				dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(),new PersistenceHandler(){
					public void onSuccessLoadSource(SourceDB sourceDB){
						Log.e("DEBUG", "asset.getFilePath() "+sourceDB.getFilePath());

						displayHTML(sourceDB);
					}
				});
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        if(mWebview != null)
    		mWebview.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
        if(mWebview != null)
        	mWebview.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mWebview != null)
			mWebview.destroy();
	}

	@Override
	public void onBackPressed() {
		// Back tears down the WebView before finishing instead of using the default back handling.
		mWebview.destroy();
		finish();
	}

	/**
	 * The StopActivity pause and resume hooks do nothing here; WebView pausing is handled in
	 * onPause and onResume.
	 */
	@Override public void pause()  {}
	@Override public void resume() {}

	private void displayHTML(SourceDB sourceDB){
		// The downloaded zip is unpacked into a matching folder under "zips"
		String sourceKRPANOPath = sourceDB.getFilePath().replace("assets", "zips").replace(".zip", "") + "/";
		// Trace: a file path of /d/assets/p.zip becomes /d/zips/p/, so the page is
		// /d/zips/p/360.html; replace changes every "assets" and ".zip" in the path, not only the
		// last one.
		Log.e("DEBUG", "sourceKRPANOPath html " + sourceKRPANOPath+"360.html");
		mWebview.loadUrl("file://" + sourceKRPANOPath+"360.html");
	}
}
