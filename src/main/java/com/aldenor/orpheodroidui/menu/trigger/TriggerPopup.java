/*
 * Shows a non-modal pop-up when a stop is triggered. `onCreate` sets the window flags and fills
 * the title and button labels with translated strings. `show` builds the message from the stop
 * title, optionally prefixed by a keycode read from the stop's properties. It wires both buttons
 * to the caller's listener and then loads a thumbnail asynchronously through the persistence
 * layer.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;

/**
 * TriggerPopup class is used to display the pop-up in case of POI Triggering.
 */

public class TriggerPopup extends Popup {

    public TriggerPopup(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not-touch-modal lets touches outside the pop-up reach the windows behind it, and
        // clearing the dim flag leaves the background undimmed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);

        // Each label is looked up by key in the default locale, not the device locale.
        title.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "triggering_popup_title"));
        ok.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "triggering_popup_ok"));
        cancel.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "triggering_popup_cancel"));

    }


    /**
     * Display the window containing the content of the stop.
     *
     * @param tour
     * @param stop
     * @param listener
     */
    public void show(Tour tour, final Stop stop, final IPopupButtonListener listener) {
        try {
            super.show();

            String keycode = null;
            boolean displayKeycode = false;
            // Every property is scanned, so if several carry a keycode name, the last one in the
            // list wins.
            if (stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
                for (Property poiProp : stop.getPropertySet().getList()) {
                    if (poiProp.getName().equalsIgnoreCase("keycode") || poiProp.getName().equalsIgnoreCase("poi_keycode")) {
                        keycode = poiProp.getProperty();
                    }
                    if (poiProp.getName().equalsIgnoreCase("poi_display_keycode")) {
                        // parseBoolean yields true only for "true" in any letter case; any other
                        // value, including null, gives false.
                        displayKeycode = Boolean.parseBoolean(poiProp.getProperty());
                    }


                }
            }
            // The resource flag forces the prefix for every stop, whatever the stop's own display
            // flag says; with keycode "12" and title "Hall", either branch shows "12 - Hall".
            if (keycode != null && getContext().getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
                message.setText(keycode + " - " + stop.getTitle());
            } else if (keycode != null && displayKeycode) {
                message.setText(keycode + " - " + stop.getTitle());
            } else {
                message.setText(stop.getTitle());
            }

            // Set button listeners
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.e("DEBUG", "ok.setOnClickListener");
                    // OK dismisses before notifying the listener, while cancel notifies first and
                    // dismisses after.
                    dismiss();
                    listener.onOk();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Log.e("DEBUG", "cancel.setOnClickListener");
                    listener.onCancel();
                    dismiss();
                }
            });


            // Display the thumbnail

            Source thumbnailSource = null;

            // The loops compare every tour asset with every reference of the stop, so the last
            // matching pair decides the thumbnail, and only that asset's first source is used.
            if (tour.getAssetList() != null) {
                for (Asset asset : tour.getAssetList()) {
                    if (stop.getAssetRefList() != null) {
                        for (AssetRef assetRef : stop.getAssetRefList()) {
                            if ((assetRef.getUsage().equals("poi_thumbnail") ||
                                    assetRef.getUsage().equals("group_image") ||
                                        assetRef.getUsage().equals("list_item_image"))
                                    && asset.getId().equals(assetRef.getId())) {
                                thumbnailSource = asset.getSourceList().get(0);
                            }
                        }
                    }
                }
            }


            if (thumbnailSource != null) {
                // The image view is made visible before the bitmap arrives; if decoding returns
                // null, it stays visible with whatever it showed before.
                image.setVisibility(View.VISIBLE);
                // The source record is resolved by URI and delivered to the handler callback,
                // where the bitmap is decoded from the stored file path.
                dataPersistence.getSourceByUri(thumbnailSource.getUri(),
                        new PersistenceHandler() {

                            @Override
                            public void onSuccessLoadSource(SourceDB src) {
                                Bitmap bmp = ImageFactory.createBitmapFromFilePath(TriggerPopup.this.getContext(), src.getFilePath());
                                if(bmp != null) {
                                    Log.e("DEBUG", "set image bitmap");
                                    image.setImageBitmap(bmp);
                                }else
                                    Log.e("DEBUG", "bmp is null");
                            }

                        });
            }



        } catch (Exception ex) {
            // Any exception in show, for example from a null tour or stop, is logged and
            // swallowed, so the pop-up may stay on screen only partly filled.
            Log.e("DEBUG", "Unable to display window popup");
            ex.printStackTrace();
        }
    }

}
