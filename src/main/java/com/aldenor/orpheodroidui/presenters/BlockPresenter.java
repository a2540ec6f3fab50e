/*
 * Turns a block's configured action into screen navigation, and loads a block's image into an
 * ImageView. The action comes from the block's "action" property through TourMLManager, and each
 * recognised value starts a different activity. Missing or unrecognised values start nothing.
 * Single-tour navigation goes through the held TourPresenter. Image loading uses the same
 * download-then-lookup chain as AssetPresenter and updates the view later from the callback.
 */
package com.aldenor.orpheodroidui.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.favorites.FavoritesActivity;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.List;

public class BlockPresenter {

    /**
     * Used only for the single-tour case in clickBlock.
     */
    TourPresenter tourPresenter = new TourPresenter();

    public void clickBlock(Context context, Block block){
        String action = TourMLManager.getInstance().getProperty(block, "action");

        // A missing action becomes "NONE", which matches no branch below, so nothing is started.
        if(action == null) action = "NONE";

        Application app = TourMLManager.getInstance().getCurrentApplication();
        // The context's application must be an OrpheoApplication; lang is appended to tour ids, so
        // tour "museum" with lang "en" is looked up as "museum-en".
        String lang = ((OrpheoApplication) context.getApplicationContext()).getLanguage().getLang();

        if(action.equals("LANGUAGES")){

            // The languages screen is forced to show, and the caller is finished, so context must
            // be an Activity here.
            Intent i = new Intent(context, LanguagesActivity.class);
            i.putExtra("languages_force_display", true);
            context.startActivity(i);
            ((Activity) context).finish();

        } else if(action.equals("FAVORITES")){

            context.startActivity(new Intent(context, FavoritesActivity.class));

        } else if(action.equals("TOUR_QRCODE")){

            context.startActivity(new Intent(context, TourQRCodeActivity.class));

        } else if(action.equals("HOME")){

            try {
                // The home activity class is named in the intent_home_click string resource and
                // loaded by reflection; NEW_TASK with CLEAR_TASK drops the existing back stack.
                // Any failure is only printed, and the caller is still finished.
                Class<?> cl = Class.forName(context.getResources().getString(R.string.intent_home_click));
                Intent i = new Intent(context, cl);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            } catch (Exception e){
                e.printStackTrace();
            }

            ((Activity) context).finish();

        } else if(action.equals("TOURS")){

            // Every "tour_ref" value of the block; the size checks below assume a non-null list.
            List<String> tours = TourMLManager.getInstance().getProperties(block, "tour_ref");

            // With several tours, the list screen named by intent_tours receives the raw ids
            // without a language suffix. With zero tours nothing happens.
            if(tours.size() > 1){
                try {
                    Class<?> cl = Class.forName(context.getResources().getString(R.string.intent_tours));
                    Intent i = new Intent(context, cl);
                    i.putExtra("tours", tours.toArray(new String[tours.size()]));
                    context.startActivity(i);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else if(tours.size() == 1) {

                // A single tour is resolved with its language-suffixed id.
                TourRef tourRef = TourMLManager.getInstance().getTourRef(app, tours.get(0) + "-" + lang);

                // Direct start happens only when the tour lacks "tour_display_tour_details" and
                // the block has "open_tour_directly". Either missing flag leads to the details
                // screen.
                if(TourMLManager.getInstance().isProperty(tourRef, "tour_display_tour_details") || !TourMLManager.getInstance().isProperty(block, "open_tour_directly")){
                    tourPresenter.startTourActivity(context, tours.get(0) + "-" + lang);
                } else {
                    tourPresenter.startTourDirectly(context, tourRef);
                }

            }

        }
    }

    /**
     * Returns true once the download is requested, not when the image is shown. It returns false
     * when the block has no asset refs or no "image" asset. The view changes later, and only if a
     * record exists and decoding gives a non-null bitmap.
     */
    public boolean updateImageFromBlock(final Context context, Block block, final ImageView imageView){
        if(block.getAssetRefList() == null) return false;

        Application app = TourMLManager.getInstance().getCurrentApplication();

        Asset asset = TourMLManager.getInstance().getAsset(app, block, "image");
        if(asset == null) return false;

        final IDataPersistence dataPersistence = new DataFilesPersistence(context);
        DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadedAsset) {
                Source source = downloadedAsset.getAsset().getSourceList().get(0);
                if (source != null && source.getUri() != null) {
                    dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB srcdb) {
                            if (srcdb == null) return;
                            // Uses the ImageFactory overload without a sub-sampling argument.
                            Bitmap bitmap = ImageFactory.createBitmapFromFilePath(context, srcdb.getFilePath());
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });

        return true;
    }
}
