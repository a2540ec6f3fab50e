/*
 * Builds navigation menu entries from the menu blocks of the current TourML application.
 * createMenu returns early when the application has no menu. Otherwise it adds a menu item for
 * each block that passes shouldAddBlock, with a translated, styled title and a click that goes to
 * a BlockPresenter. Block properties supply the translation key, the background and text colours,
 * and an optional image asset. The icon is attached later, once the asset is downloaded and its
 * local file is found in persistence. shouldAddBlock hides tour entries when none of their
 * referenced tours exists in the current language.
 */
package com.aldenor.orpheodroidui.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.presenters.BlockPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ui.CustomTypefaceSpan;

public class MenuFactory implements IMenuFactory {

    public MenuFactory() { }

    @Override
    public void createMenu(Menu menu, final Context context, OrpheoActionBar mActionBar) {

        final Application application = TourMLManager.getInstance().getCurrentApplication();

        if (!TourMLManager.getInstance().hasMenu(application))
            return;

        // One persistence instance is shared by every icon download and lookup started in the
        // loop.
        final IDataPersistence persistence = new DataFilesPersistence(context);

        // Stays null if the font asset can't be loaded, and titles then keep the default typeface.
        CustomTypefaceSpan titleTypeface = null;
        try {
            Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/default.ttf");
            titleTypeface = new CustomTypefaceSpan("", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Block block : application.getApplicationMetadata().getMenu().getBlocks()) {

            if (!shouldAddBlock(block, application, context))
                continue;

            // A block without a translation_key gets an empty title.
            SpannableStringBuilder builder = new SpannableStringBuilder("");

            String translationKey = TourMLManager.getInstance().getProperty(block, "translation_key");

            if (translationKey != null) {
                String title = TranslationManager.getInstance().getTranslationForDefaultLocale(context, translationKey);
                builder = new SpannableStringBuilder(title);
            }

            if (titleTypeface != null)
                builder.setSpan(titleTypeface, 0, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Every item is added with group 0, id 0 and order 0, so items can't be told apart by
            // id.
            final MenuItem item = menu.add(0, 0, 0, builder);
            item.setTitle(builder);

            // Each item gets its own presenter, which the click listener captures together with
            // the block.
            final BlockPresenter blockPresenter = new BlockPresenter();

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    blockPresenter.clickBlock(context, block);
                    // Returning false leaves the click unconsumed, so other handlers for the item
                    // still run.
                    return false;
                }
            });

            String colorBg = TourMLManager.getInstance().getProperty(block, "color_bg");
            if (colorBg != null) {
                // The property holds the colour as a decimal ARGB integer; for example, -16777216
                // is 0xFF000000, opaque black.
                BackgroundColorSpan bgColor = new BackgroundColorSpan(Integer.parseInt(colorBg));
                builder.setSpan(bgColor, 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            String colorText = TourMLManager.getInstance().getProperty(block, "color_text");
            if (colorText != null) {
                ForegroundColorSpan fgColor = new ForegroundColorSpan(Integer.parseInt(colorText));
                builder.setSpan(fgColor, 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }


            // Only blocks that have asset references are checked for an asset under the key image.
            if (block.getAssetRefList() != null) {
                Asset asset = TourMLManager.getInstance().getAsset(application, block, "image");
                if (asset != null) {
                    // Load the menu icon once its image asset is available locally
                    DownloadManager.getInstance().downloadAsset(context, asset, persistence,
                            new DownloadAssetHandler() {
                                @Override
                                public void onDownloadedAsset(DownloadAsset downloadAsset) {
                                    // Only the first source of the downloaded asset is used for
                                    // the icon.
                                    Source source = downloadAsset.getAsset().getSourceList().get(0);
                                    if (source != null && source.getUri() != null) {
                                        persistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                            @Override
                                            public void onSuccessLoadSource(SourceDB sourceDB) {
                                                // A source missing from persistence leaves the item
                                                // without an icon.
                                                if (sourceDB == null)
                                                    return;
                                                Bitmap bitmap = ImageFactory.createBitmapFromFilePath(context, sourceDB.getFilePath());
                                                if (bitmap != null){
                                                    // Runs in the persistence callback, after the item
                                                    // is already in the menu, so the icon appears once
                                                    // loading finishes.
                                                    item.setIcon(new BitmapDrawable(context.getResources(), bitmap));
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                }
            }

        }
    }

    /**
     * Decides visibility block by block; only a block whose action is TOURS, matched without
     * regard to case, can be rejected.
     */
    private boolean shouldAddBlock(Block block, Application application, Context context){

        String lang = ((OrpheoApplication) context.getApplicationContext()).getLanguage().getLang();

        String action = TourMLManager.getInstance().getProperty(block, "action");
        if (action != null) {

            // A tours entry is only shown if at least one referenced tour exists in the current language
            if (action.equalsIgnoreCase("TOURS")) {

                boolean shouldAdd = false;

                for (String ref : TourMLManager.getInstance().getProperties(block, "tour_ref")) {
                    // Tours are looked up by reference plus language: a tour_ref of t1 with
                    // language fr is looked up as t1-fr.
                    if (TourMLManager.getInstance().getTourRef(application, ref + "-"+lang) != null){
                        shouldAdd = true;
                        break;
                    }
                }

                // Also rejects a TOURS block when getProperties returns no references, because the
                // loop then never sets shouldAdd.
                if (!shouldAdd){
                    return false;
                }
            }
        }
        return true;
    }
}
