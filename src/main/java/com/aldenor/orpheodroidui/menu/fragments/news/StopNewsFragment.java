/*
 * Shows a stop's HTML content, or a web page linked from the stop, in a WebView over a background
 * image. It also keeps the action bar title and back button in step with the WebView's history.
 * onCreateView sets up the WebView and starts a worker thread. The thread resolves the background
 * image, reads the stop's properties into the content, colour and url fields, and posts
 * loadWebView back to the UI thread. The WebView client and the back listener share the
 * clearHistory flag: pressing back reloads the first page, and the next finished load wipes the
 * history so canGoBack turns false again.
 */
package com.aldenor.orpheodroidui.menu.fragments.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;
import com.aldenor.orpheodroidutils.ImageFactory;

public class StopNewsFragment extends MenuFragment implements IMenuActionBar {

    /**
     * Leaves URL loading to the WebView itself and refreshes the action bar after each finished
     * page, because whether back is shown depends on the WebView history.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            // The back listener sets this flag. History is cleared only after the reloaded start
            // page has finished, so that page stays while all earlier pages are dropped and
            // canGoBack returns false.
            if(clearHistory) {
                clearHistory = false;
                view.clearHistory();
            }

            // Runs after the history has changed, so the back button matches canGoBack for the
            // page just loaded.
            updateActionBar();
        }


    }

    private RelativeLayout mLayout;

    private ImageView mBackground;

    private WebView mWebview;

    /**
     * Body HTML from the stop's "html" property. The loading thread writes it, and loadWebView
     * reads it later on the UI thread.
     */
    String content = null;

    /**
     * Full page built by loadWebView and kept so the back listener can reload the same document.
     */
    private String HTML;

    private boolean clearHistory = false;

    /**
     * Set from a "url" or "url_android" property; when non-null it takes priority over the HTML
     * content in both loadWebView and the back listener.
     */
    String url;

    /**
     * Raw property text parsed as a decimal int colour; null or "0" selects the R.color.html_bg
     * resource instead.
     */
    String bgColor = null;

    String textColor = "white";


    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	super.onCreateView(inflater, container, savedInstanceState);
    	
        long initLoadingTime = System.currentTimeMillis();
        View view = inflater.inflate(R.layout.stop_html, container, false);
        mLayout = (RelativeLayout) view.findViewById(R.id.stop_html_layout);
        mBackground = (ImageView) view.findViewById(R.id.stop_html_background_imageview);

        mWebview = (WebView) view.findViewById(R.id.stop_html_webview);
        mWebview.setWebViewClient(new BrowserWebViewClient());

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

        // Gives the WebView's DOM storage a private app directory for its database files.
        String dbPath = getContext().getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        mWebview.getSettings().setDatabasePath(dbPath);
        mWebview.getSettings().setDomStorageEnabled(true);

        // Source and property lookups run off the UI thread, and every view change is posted back
        // through runOnUiThread, so it is skipped once the fragment has no activity.
        new Thread(new Runnable() {
            public void run() {


                // Background image
                String bgUri = null;

                // A stop-specific "background_image" source wins; the theme asset is used only
                // when the stop has none or its source has no URI.
                Source backgroundSource = TourMLManager.getInstance().getSource(mTour, mStop, "background_image");
                if (backgroundSource != null) {

                    bgUri = backgroundSource.getUri();
                }

                // Fallback on the image set defined in the theme
                if(bgUri == null) {

                    bgUri = ThemeManager.getInstance().getAssetUri("theme_html_bg_image");
                }

                if (bgUri != null) {

                    // The persistence layer resolves the URI to a local file. The bitmap is
                    // decoded where the callback runs, and only the setImageBitmap call is posted
                    // to the UI thread.
                    dataPersistence.getSourceByUri(bgUri, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {

                            if (sourceDB != null) {

                                final Bitmap bmp = ImageFactory.createBitmapFromFilePath(getContext(), sourceDB.getFilePath());

                                if(bmp != null) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            mBackground.setImageBitmap(bmp);

                                        }
                                    });

                                } else {

                                    Log.e("DEBUG", "bmp is null");
                                }
                            }
                        }
                    });
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        updateActionBar();
                    }
                });


                // CONTENT =======================================
                if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
                    // Later properties overwrite earlier ones of the same name, so the last
                    // matching entry wins. "html" and the colour names match case-sensitively, the
                    // url names ignore case, and a url property with a null value leaves url
                    // unchanged.
                    for (Property property : mStop.getPropertySet().getList()) {

                        if (property.getName().equals("html")) {

                            content = property.getProperty();
                        }
                        if (property.getName().equals("poi_bg_color")) {

                            bgColor = property.getProperty();
                        }

                        if (property.getName().equals("poi_text_color")) {

                        	textColor = property.getProperty();
                        }
                        if (property.getName().equalsIgnoreCase("url") || property.getName().equalsIgnoreCase("url_android")) {

                            if (property.getProperty() != null) {

                                url = property.getProperty();
                            }
                        }
                    }
                }

                // Posted only after every property has been read, so loadWebView sees the final
                // content, bgColor and url.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadWebView();
                    }
                });

            }
        }).start();

        // Covers only inflating, setup and starting the thread; the background loading goes on
        // after this method returns.
        long diff = System.currentTimeMillis() - initLoadingTime;
        Log.e("DEBUG", "LOAD HTML TIME = " + diff+" ms");

        return view;
    } 

    /**
     * Runs the task on the UI thread for the loading thread, unless the user has left the screen
     * (no activity any more) before it ended.
     */
    private void runOnUiThread(Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    /**
     * Wraps content in a page that declares the bundled fonts/default.ttf as 'myFont', with no
     * margin and 8px side padding. It then shows either url or that page and sets the WebView
     * background.
     */
    private void loadWebView() {

    	HTML = "";
    	HTML += "<!DOCTYPE html>"
    			+ "<html>"
    			+ "<head>"
    			+ "<style type='text/css'>"
    			+ " @font-face {"
    			+ "font-family:'myFont';"
    			+ "src:url('file:///android_asset/fonts/default.ttf');"
    			+ "} "
    			+ "body{" 
    			+ " margin:0;"
    			+ "padding-left:8px;"
    			+ "padding-right:8px;"
    			+ "font-family:'myFont';"
    			+"} "
    			+ "</style>"
    			+ " <title>WEBVIEW</title>"
    			+ "</head>"
    			+ "<body>";

        HTML += content;

        HTML += "</body>";
        HTML += "</html>";

        Log.e("DEBUG", "HTML "+HTML);
        Log.e("DEBUG", "BASE URL file://"+getContext().getExternalFilesDir(null));

        if (url != null) {

            mWebview.loadUrl(url);

        } else {

        	// The base URL is the app's external files directory, so relative paths in the content
        	// resolve against files stored there.
        	mWebview.loadDataWithBaseURL("file://"+getContext().getExternalFilesDir(null), HTML, "text/html", "utf-8", null);
        }

        // Example: "-16777216" parses to 0xFF000000, opaque black. "0" would be fully transparent,
        // but it is treated as unset, and the themed html_bg colour is used.
        if (bgColor != null && !bgColor.equalsIgnoreCase("0")) {

            mWebview.setBackgroundColor(Integer.parseInt(bgColor));

        } else {

            mWebview.setBackgroundColor(getResources().getColor(R.color.html_bg));
        }
    }

    @Override
    public void onResume() {
    	super.onResume();

    	// Each resume re-applies the title and back button and may force a relayout.
    	refresh();
      
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		mFirebaseAnalytics.setCurrentScreen(getActivity(),
				getResources().getString(R.string.analytics_screen_news), getResources().getString(R.string.analytics_screen_news));
    }

    @Override
    public void onPause() {
    	super.onPause();
    }

	@Override
	public void onStop() {

		super.onStop();

        // Exceptions from clear are printed, not thrown, so onStop still completes.
        try{

            clear();
        }

		catch (Exception e){

            e.printStackTrace();
        }

	}

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
	public void refresh() {

		updateActionBar();

        if(isAdded()) {

            // A resource flag decides whether a relayout is forced. postDelayed with 0 queues the
            // request after the current message instead of running it at once.
            if (getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout)) {

                if (mLayout != null) {

                    mLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mLayout.requestLayout();
                        }
                    }, 0);
                }
            }
        }
	}

	@Override
	public void clear() {


    }

	@Override
	public void updateActionBar() {

        // Only the fragment the menu activity reports as current touches the shared action bar, so
        // a hidden fragment cannot overwrite another's title.
        if(menuActivityCallback != null && menuActivityCallback.isCurrentFragment(this)) {

            OrpheoActionBar actionBar = menuActivityCallback.getOrpheoActionBar();
            TextView textView = actionBar.getTitleTextView();

            if (mStop != null && mStop.getTitle() != null) {

                // Example: keycode "12" and title "Garden" give "12 - Garden".
                if(displayKeycodeBeforeTitle && keycode != null){

                    textView.setText(keycode+" - "+mStop.getTitle());

                } else {

                    textView.setText(mStop.getTitle());
                }
            }

            // Display or hide back button
            if (mWebview.canGoBack()) {

                actionBar.displayBack(true);
                actionBar.setOnClickBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        clearHistory = true;

                        if (url != null) {

                            mWebview.loadUrl(url);

                        } else {

                            mWebview.loadDataWithBaseURL("file://"+getContext().getExternalFilesDir(null), HTML, "text/html", "utf-8", null);
                        }

                    }
                });

            } else {

                // With no WebView history, back finishes the activity only when it is not the root
                // of its task. On the root activity the button is hidden.
                if( ! getActivity().isTaskRoot()) {

                    actionBar.displayBack(true);
                    actionBar.setOnClickBackListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            getActivity().finish();
                        }
                    });

                } else {

                    actionBar.displayBack(false);
                }
            }
        }
	}
	
}
