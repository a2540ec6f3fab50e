/*
 * Builds a stop's popup entirely in onCreateView from the stop's properties and image assets. A
 * "popup_description_text" property is wrapped in an HTML page with white text and the bundled
 * font and shown on a transparent WebView. "popup_background_color" colours the layout behind it.
 * Each asset the stop refers to is decoded from its first source into the one ImageView. The close
 * button hands removal to the menu activity, and the refresh, clear and action-bar hooks do
 * nothing.
 */
package com.aldenor.orpheodroidui.menu.fragments.popup;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidutils.ImageFactory;

public class StopPopupFragment extends MenuFragment implements IMenuActionBar {

    /**
     * Kept as a field so the persistence callbacks can set the decoded bitmap.
     */
    private ImageView image;

    @SuppressLint({"InflateParams", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.stop_popup, container, false);
        RelativeLayout contentLayout = (RelativeLayout) view.findViewById(R.id.stop_popup_layout);
        ImageView closeButton = (ImageView) view.findViewById(R.id.stop_popup_close);
        image = (ImageView) view.findViewById(R.id.stop_popup_imageview);
        WebView webView = (WebView) view.findViewById(R.id.stop_popup_webview);

        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);



        // Properties are applied in list order, and names match case-insensitively. A repeated
        // description property loads the WebView again, so the last one is what stays shown.
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {

            for (Property property : mStop.getPropertySet().getList()) {

                if (property.getName().equalsIgnoreCase("popup_description_text")) {


                    String HTML = "";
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
                            + "color:white;"
                            + "font-family:'myFont';"
                            + "} "
                            + "</style>"
                            + " <title>WEBVIEW</title>"
                            + "</head>"
                            + "<body>";

                    HTML += property.getProperty();

                    HTML += "</body>";
                    HTML += "</html>";

                    Log.e("DEBUG", "HTML "+HTML);
                    Log.e("DEBUG", "BASE URL file://"+getContext().getExternalFilesDir(null));

                    webView.loadDataWithBaseURL("file://"+getContext().getExternalFilesDir(null), HTML, "text/html", "utf-8", null);
                    // The transparent WebView lets the layout's popup_background_color show
                    // through behind the text.
                    webView.setBackgroundColor(Color.TRANSPARENT);

                    // Limited to Honeycomb and later, where View.setLayerType exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                    }
                }


                if (property.getName().equalsIgnoreCase("popup_background_color")) {


                    // Parsed as a decimal int colour; for example "-1" is 0xFFFFFFFF, opaque
                    // white.
                    contentLayout.setBackgroundColor(Integer.parseInt(property.getProperty()));
                }
            }
        }

        if (mStop.getAssetRefList() != null) {

            for (AssetRef ref : mStop.getAssetRefList()) {

                // Matches each asset reference by id against the tour's whole asset list; every
                // match starts a lookup of that asset's first source URI.
                for (Asset asset : mTour.getAssetList()) {

                    if (ref.getId().equals(asset.getId())) {

                        dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB sourceDB) {

                                if (sourceDB != null) {

                                    Bitmap bmp = ImageFactory.createBitmapFromFilePath(getContext(), sourceDB.getFilePath());

                                    if (bmp != null) {

                                        // Each successful decode replaces the image, so with
                                        // several matching assets the last callback to arrive
                                        // decides what is shown.
                                        image.setImageBitmap(bmp);

                                    } else {

                                        Log.e("DEBUG", "bmp is null");
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The menu activity removes the most recently opened popup; the fragment does not
                // remove itself.
                menuActivityCallback.closeLastPopUpFragment();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    

    @Override
    public void refresh() {
    	
    	// Nothing to do
	}

	@Override
	public void clear() {

    }

	@Override
	public void updateActionBar() {
	}

    @Override
    public void onResume() {
        super.onResume();

    }
}
