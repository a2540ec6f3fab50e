/*
 * Shows a tour stop's HTML text, or a web page, in a WebView over a themed background image.
 * onCreate reads url, title and html from the intent extras, then scans the inherited mStop's
 * properties for content, colours, keycode and url, and calls loadWebView only when a url or html
 * was found. The WebViewClient keeps the WebView from following links itself: phone and mail links
 * open the dialer or an email composer, web links open outside the app, and other schemes are
 * ignored. The action-bar back button steps through the WebView's history before closing the
 * screen.
 */
package com.aldenor.orpheodroidui.stop.html;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.ImageFactory;

public class StopHTMLActivity extends StopActivity {

    private RelativeLayout mLayout;
    private ImageView mBackground;

    private WebView mWebview;

    String stopId;
    String tourId;

    // Content
    String url;
    /**
     * Page body; a value from the "html" extra blocks every stop content property.
     */
    String html;
    String title;

    // Styles
    String bgColor = null;
    String textColor = "white";
    String keycode = null;

    // DAOs
    private IDataPersistence dataPersistence;

    // Backgrounds
    private boolean srcSaved = true;
    private Asset assetBackrground = null;

    /**
     * Method called when the activity gains focus and loses focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When this screen loses focus on a visioguide device with visio_disable_power_button set,
        // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast, so a system dialog that took focus is
        // dismissed.
        super.onWindowFocusChanged(hasFocus);

        // Visioguide
        if (VisioguideManager.isVisioguide(this)
                && getResources().getBoolean(R.bool.visio_disable_power_button)
                && !hasFocus) {
            // Close every kind of system dialog
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWebview stays null until onCreate reaches its view lookup, so the null check guards an
        // early destroy.
        if (mWebview != null) {
            mWebview.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back ignores the web history and closes the stop at once, unlike the action-bar
        // listener set in onCreate.
        mWebview.destroy();
        this.finish();
    }

    @Override
    public void finishActivity() {
        this.finish();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Action-bar back goes back one page while the WebView has history and finishes the
        // activity only once there is none.
        mActionBar.setOnClickBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mWebview != null && mWebview.canGoBack()) {
                    mWebview.goBack();
                } else {
                    finish();
                }
            }
        });

        // Set the activity view
        setContentView(R.layout.stop_html);

        // retrieve the data from the bundle
        Intent intent = getIntent();

        if (intent != null) {
            // Extras only fill fields that are present; the stop properties read later may replace
            // url, and may fill html only while it is still null.
            if (intent.hasExtra("url") == true) {
                url = intent.getExtras().getString("url");
            }
            if (intent.hasExtra("title") == true) {
                title = intent.getExtras().getString("title");
            }
            if (intent.hasExtra("html") == true) {
                html = intent.getExtras().getString("html");
            }
        }

        // instantiate layout from xml resources
        mLayout = (RelativeLayout) findViewById(R.id.stop_html_layout);
        mBackground = (ImageView) findViewById(R.id.stop_html_background_imageview);
        mWebview = (WebView) findViewById(R.id.stop_html_webview);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Non-HTTP urls: handle phone and mail links, swallow the rest
                if(!url.startsWith("http:") && !url.startsWith("https:")){
                    // Check if it's a phone
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }else if(url.startsWith("mailto:")){
                        // MailTo splits the link into recipient, subject, body and cc, and each
                        // part is copied into the matching ACTION_SEND extra.
                        MailTo mt = MailTo.parse(url);
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                        i.putExtra(Intent.EXTRA_TEXT   , mt.getBody());
                        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                        if (mt.getCc() != null) {
                            i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                        }
                        // The message/rfc822 type limits the chooser to apps that handle email.
                        i.setType("message/rfc822");
                        startActivity(i);
                        return true;
                    }
                    return true;
                }else {
                    // HTTP urls are opened outside the app
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

            }
        });

        // Scripts may run, but pages loaded from file URLs can't read other files or other
        // origins; those two setters exist only from API 16, hence the version check.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebview.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Get Dao
        dataPersistence = new DataFilesPersistence(this);

        // IMAGE BACKGROUND
        // Load Image
        if (ThemeManager.getInstance().getAssetUri("theme_html_bg_image") != null) {

            // Load the image asset
            dataPersistence.getSourceByUri(
                    ThemeManager.getInstance().getAssetUri("theme_html_bg_image"),
                    new PersistenceHandler() {
                        
                        // When the source or the decoded bitmap is null, the background keeps
                        // whatever the layout gives it; a failed decode is only logged.
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source != null) {
                                // Display the image if it's not null
                                Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopHTMLActivity.this, source.getFilePath());
                                // Check if the bitmap is not null
                                if (bmp != null) {
                                    mBackground.setImageBitmap(bmp);
                                } else {
                                    Log.e("DEBUG", "bmp is null");
                                }
                            }
                        }
                    });
        }

        // Each link of the chain is checked because a stop may have no property set or an empty
        // one.
        if (mStop != null
                && mStop.getPropertySet() != null
                && mStop.getPropertySet().getList() != null) {

            for (Property property : mStop.getPropertySet().getList()) {

                // Because of the html == null test, the first matching content property in list
                // order wins; for a stop listing "description" before "html", the description is
                // shown.
                if ((property.getName().equalsIgnoreCase("html")
                        || property.getName().equalsIgnoreCase("description")
                        || property.getName().equalsIgnoreCase("poi_description")
                        || property.getName().equalsIgnoreCase("audio_description")
                        || property.getName().equalsIgnoreCase("video_description")
                        || property.getName().equalsIgnoreCase("html_description") ) && html == null) {
                    html = property.getProperty();
                }

                // Colour and keycode properties have no such guard, so when a name repeats, the
                // last one in the list wins.
                if (property.getName().equalsIgnoreCase("poi_bg_color")) {
                    bgColor = property.getProperty();
                }

                if (property.getName().equalsIgnoreCase("poi_text_color")) {
                    textColor = property.getProperty();
                }

                if (property.getName().equalsIgnoreCase("keycode")
                        || property.getName().equalsIgnoreCase("poi_keycode")) {
                    keycode = property.getProperty();
                }

                if (property.getName().equalsIgnoreCase("url") ||
                        property.getName().equalsIgnoreCase("url_android")) {
                    // A null url property is skipped, so the url from the intent survives.
                    if (property.getProperty() != null) {
                        url = property.getProperty();
                    }
                }


                if (property.getName().equalsIgnoreCase("poi_display_keycode")) {
                    Boolean display = Boolean.parseBoolean(property.getProperty());
                }

            }

        }


        // With neither a url nor html, the WebView is never loaded and stays blank.
        if (url != null || html != null) {
            // Load webview
            loadWebView();
        }

        if (title != null) {
            mActionBar.setTitle(title);
        }
    }

    private void loadWebView() {
        // Wraps the html fragment in a full page that uses the bundled default font and adds 8px
        // side padding; the title is HTML-escaped, so "A & B" becomes "A &amp; B".
        String htmlDoc = "<!DOCTYPE html>"
                + "<html>"
                + "<head>"
                + "<style type='text/css'>"
                + " @font-face {"
                + "font-family:'myFont';"
                + "src:url('file:///android_asset/fonts/default.ttf');"
                + "}"
                + " html body{ "+"margin:0;padding-left:8px;padding-right:8px;" +"font-family:'myFont';} </style> <title>" + (title != null ? TextUtils.htmlEncode(title) : null) + "</title>" + "</head><body>";

        // This document is only loaded when url is null, and onCreate calls this method only when
        // url or html is set, so html is non-null whenever the page is used.
        htmlDoc += html;
        htmlDoc += "</body>";
        htmlDoc += "</html>";

        Log.e("DEBUG", "HTML " + htmlDoc);
        Log.e("DEBUG", "BASE URL file://" + getExternalFilesDir(null));

        // A url takes precedence over html; html is loaded with the app's external files directory
        // as base, so relative resource paths resolve against stored tour files.
        if (url != null) {
            // Load the url
            mWebview.loadUrl(url);
        } else {
            // Load the html
            mWebview.loadDataWithBaseURL("file://" + getExternalFilesDir(null),
                    htmlDoc, "text/html", "utf-8", null);
        }

        if (bgColor != null) {
            // The colour property is parsed as a signed decimal ARGB integer: "-16777216" gives
            // opaque black, while "#000000" makes parseInt throw NumberFormatException; without
            // the property, the theme colour is used, and failing that the html_bg resource.
            mWebview.setBackgroundColor(Integer.parseInt(bgColor));
        } else if (ThemeManager.getInstance().getProperty("theme_html_bg_color") != null) {
            mWebview.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_html_bg_color"));
        } else {
            mWebview.setBackgroundColor(getResources().getColor(R.color.html_bg));
        }

        // Version >= HONEYCOMB: render the webview with a software layer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume the screen is reported to Firebase Analytics, with the same string used
        // as both the screen name and the class override.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setCurrentScreen(
                this
                ,
                getResources().getString(R.string.analytics_screen_poi_html),
                getResources().getString(R.string.analytics_screen_poi_html));
    }

    /**
     * The pause and resume hooks of StopActivity have nothing to do on this screen.
     */
    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }




}
