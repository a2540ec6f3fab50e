/*
 * Loads tour images, reports how much of a tour is stored locally, and starts tours. Images come
 * either from a file cached in external storage or through Picasso, or from the tour's "vignette"
 * asset read back through the download manager and persistence. Starting a tour directly shows a
 * progress dialog and finds a checked server. processTour then either downloads the TourML again
 * or loads the saved copy. dlTourAssets fetches the tour's assets, and the handler finally
 * launches the menu activity through startTourDirectly(Context, Tour). Every failure path ends in
 * onCriticalError, which dismisses the shared dialog field and shows a popup.
 */
package com.aldenor.orpheodroidui.presenters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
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
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class TourPresenter {
    /**
     * Set by startTourDirectly(Context, TourRef) and dismissed either by its download handler or
     * by onCriticalError; it holds only the most recently shown dialog.
     */
    private ProgressDialog dialog;


    /* * * * * * * * * * * * * * * * * * * *
     *                                     *
     *               PUBLIC                *
     *                                     *
     * * * * * * * * * * * * * * * * * * * */


    /**
     * Set the image of the tour from its local copy if it exists, otherwise load it from the url
     * and save it in the local storage.
     *
     * @param context      The context.
     * @param url          The url of the image.
     * @param tourImage    The ImageView.
     * @param placeholder  The placeholder.
     */
    public void updateTourImage(final Context context, String url, final ImageView tourImage, int placeholder) {
        // A null url returns at once, leaving the ImageView exactly as it was.
        if (url != null) {
            // The cache file name is whatever follows the last slash, e.g. "a/b/tour.png" gives
            // "tour.png"; with no slash, lastIndexOf returns -1 and the whole url is used. Two
            // urls ending in the same name therefore share one cached file.
            final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());

            // The cache lives at the root of the app-specific external files directory, the same
            // path the Picasso callback writes to.
            File file = new File(context.getExternalFilesDir(null).getPath() + "/" + fileName);
            if (file.exists()) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeFile returns null for a file it cannot decode, and setImageBitmap(null)
                // then clears the view.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
                tourImage.setImageBitmap(bitmap);
            } else {
                // The Target receives the downloaded bitmap, shows it, and writes it to the cache
                // so the next call takes the file branch and skips the network.
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        tourImage.setImageBitmap(bitmap);

                        // Rebuilds the same path as the cache check so the written file matches
                        // what the next lookup expects.
                        File file = new File(context.getExternalFilesDir(null).getPath() + "/" + fileName);
                        try {
                            file.createNewFile();
                            FileOutputStream ostream = new FileOutputStream(file);
                            // PNG is lossless, so compress ignores the quality value of 90 here.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, ostream);
                            ostream.close();
                        } catch (Exception e) {
                            // A failed write is only logged; the image has already been shown.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // On failure only a log line is written and the view is left as it is.
                        Log.e("DEBUG", "onBitmapFailed");
                    }

                    // Picasso passes the placeholder drawable to this callback, which does nothing
                    // with it, so the placeholder never reaches the ImageView through this Target.
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                // Picasso keeps only a weak reference to a Target, so storing it as the view's tag
                // keeps it reachable until the load ends; without this the callback could be
                // garbage collected and never fire.
                tourImage.setTag(target);

                Picasso.with(context)
                        .load(url)
                        .placeholder(placeholder)
                        .into(target);
            }
        }
    }


    /* * * * * * * * * * * * * * * * * * * *
     *                                     *
     *              OFFLINE                *
     *                                     *
     * * * * * * * * * * * * * * * * * * * */


    /**
     * Set the image of the tour from its "vignette" asset, downloaded through the download manager
     * and read back from the data persistence.
     *
     * @param context         The context.
     * @param dataPersistence The data persistence.
     * @param tourRef         The reference to the tour.
     * @param tourImage       The ImageView where you will put the image.
     */
    public void updateTourImage(final Context context, final IDataPersistence dataPersistence, TourRef tourRef, final ImageView tourImage) {
        // Stays null when the tour has no asset refs or none with usage "vignette", and then
        // nothing is loaded.
        String assetId = null;

        if (tourRef.getAssetRefList() != null) {
            for (AssetRef assetRef : tourRef.getAssetRefList()) {
                // The loop does not break, so if several refs have usage "vignette", the last one
                // wins.
                if (assetRef.getUsage().equalsIgnoreCase("vignette")) {
                    assetId = assetRef.getId();
                }
            }
        }

        if (assetId != null) {
            // The asset is looked up by id in the current application, not in the tour itself.
            Asset asset = TourMLManager.getInstance().getAsset(TourMLManager.getInstance().getCurrentApplication(), assetId);
            DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAsset(final DownloadAsset downloadAsset) {
                    // Only the first source of the asset, if any, is used to find the stored image.
                    Source source = downloadAsset.getAsset().getSourceList().isEmpty() ? null : downloadAsset.getAsset().getSourceList().get(0);

                    if (source != null && source.getUri() != null) {
                        // The stored record for the URI arrives asynchronously; only the success
                        // callback is overridden, so a failed lookup leaves the image unchanged.
                        dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB sourceDB) {
                                Log.d("DEBUG", "On Succeed Load Source ");
                                if (sourceDB != null) {
                                    // The bitmap is decoded on the callback's thread; only setting
                                    // it on the view is posted to the UI thread.
                                    final Bitmap bmp = ImageFactory.createBitmapFromFilePath(context, sourceDB.getFilePath());
                                    // The context is cast to Activity to reach runOnUiThread, so
                                    // this method needs an Activity context; a null bitmap is only
                                    // logged.
                                    if (bmp != null) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tourImage.setImageBitmap(bmp);
                                            }
                                        });
                                    } else {
                                        Log.e("DEBUG", "bmp is null");
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Get the tour download state.
     *
     * @param dataPersistence The data persistence.
     * @param tour            The tour.
     * @return The tour state.
     */
    public TourState getTourDownloadState(final IDataPersistence dataPersistence, Tour tour) {
        // Every branch below overwrites this initial value.
        TourState tourState = TourState.UPDATE_NEEDED;

        if (tour.getAssetList() != null) {
            // These act as flags, not counts: each becomes 1 the first time a saved or missing
            // source is seen.
            int sourceNotExist = 0;
            int sourceExist = 0;

            for (Asset asset : tour.getAssetList()) {
                // Assets without sources do not affect the state.
                if (asset.getSourceList() != null && asset.getSourceList().size() > 0) {
                    for (Source source : asset.getSourceList()) {
                        if (dataPersistence.isSourceSaved(source.getUri())) {
                            sourceExist = 1;
                        } else {
                            sourceNotExist = 1;
                        }
                    }
                }
            }

            // Example: sources A saved and B missing gives PARTIAL_UPDATE_NEEDED; A and B both
            // missing gives UPDATE_NEEDED; all saved, or no sources at all, gives DOWNLOADED.
            if (sourceNotExist == 0) {
                tourState = TourState.DOWNLOADED;
            } else if (sourceExist != 0) {
                tourState = TourState.PARTIAL_UPDATE_NEEDED;
            } else {
                tourState = TourState.UPDATE_NEEDED;
            }
        } else {
            // A null asset list counts as fully downloaded.
            tourState = TourState.DOWNLOADED;
        }
        return tourState;
    }


    /* * * * * * * * * * * * * * * * * * * *
     *                                     *
     *          START A TOUR               *
     *                                     *
     * * * * * * * * * * * * * * * * * * * */


    /**
     * Start the tour activity for the given tour reference id.
     *
     * @param context     The context.
     * @param tourRefId   The tour reference id.
     */
    public void startTourActivity(Context context, String tourRefId) {
        try {
            Class activityClass;
            // The activity class name is read from a string resource, so the target screen is
            // chosen by resources rather than in code.
            activityClass = Class.forName(context.getResources().getString(R.string.intent_tour));
            Intent intent = new Intent(context, activityClass);
            // The receiving activity gets the tour reference id under the key "tourRefId".
            intent.putExtra("tourRefId", tourRefId);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            // An unresolvable class name is only logged, and nothing is launched.
            e.printStackTrace();
        }
    }


    /**
     * Start a tour directly by downloading it first.
     *
     * @param context The context.
     * @param tourRef The reference to the tour you want.
     */
    public void startTourDirectly(final Context context, final TourRef tourRef) {
        // An indeterminate dialog with an empty title; it is kept in the field so the handler and
        // onCriticalError can dismiss it.
        dialog = ProgressDialog.show(context, "", TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_loading"), true);

        final ITourHandler handler = new ITourHandler() {
            @Override
            public void onDownloadTour(Tour tour) {
                // Launches the menu for the downloaded tour before the dialog is dismissed.
                startTourDirectly(context, tour);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        // We check that we have a server without blocking the UI and then start the download of the tour.
        if (ServerManager.getInstance().getCheckedServer() != null) {
            processTour(ServerManager.getInstance().getCheckedServer(), context, tourRef, handler);
        } else {
            ServerManager.getInstance().checkServers(context, new ServerHandler() {
                @Override
                public void onCheckedServers(Server checkedServer) {
                    // Reads the manager's checked server rather than the callback argument; if it
                    // is still null, processTour falls back to the saved tour.
                    processTour(ServerManager.getInstance().getCheckedServer(), context, tourRef, handler);
                }
            });
        }
    }


    /**
     * Start the tour directly without downloading it.
     *
     * @param context The context.
     * @param tour    The tour to start.
     */
    public void startTourDirectly(Context context, Tour tour) {
        Class activityClass = null;

        try {
            // The menu activity class also comes from a string resource.
            activityClass = Class.forName(context.getResources().getString(R.string.intent_menu));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // The class is resolved before the current tour is changed, so a bad name leaves the
        // current tour untouched.
        if (activityClass == null) {
            return;
        }

        // We compute the ID of the previous current tour.
        String oldTourId = "";
        // Captured before setCurrentTour so the extra carries the previous tour's id, or an empty
        // string when there was none.
        if (TourMLManager.getInstance().getCurrentTour() != null) {
            oldTourId = TourMLManager.getInstance().getCurrentTour().getId();
        }

        // We set the selected tour as current tour.
        TourMLManager.getInstance().setCurrentTour(tour);

        // We launch the activity.
        Intent intent = new Intent(context, activityClass);
        // The receiving activity, a NavigationViewActivity, reads this extra back to restore the
        // previous tour.
        intent.putExtra(NavigationViewActivity.EXTRA_RESTORE_TOUR_ID, oldTourId);
        context.startActivity(intent);

        // We trace the start tour event on GA.
        Bundle bundle = new Bundle();
        // Analytics parameter and event names come from resources; the values are the tour's
        // language and its GA title.
        bundle.putString(context.getResources().getString(R.string.analytics_parameter_tour_locale), tour.getLang());
        bundle.putString(context.getResources().getString(R.string.analytics_parameter_tour_title), tour.getGATitle());

        FirebaseAnalytics.getInstance(context).logEvent(context.getResources().getString(R.string.analytics_event_select_tour), bundle);
    }


    /**
     * Download completely a tour.
     *
     * @param context The context.
     * @param server  The server.
     * @param tourRef The reference to the tour.
     * @param handler The tour handler.
     */
    public void fullDownloadTour(final Context context, Server server, final TourRef tourRef, final ITourHandler handler) {
        // An explicit server takes precedence; otherwise the manager's checked server, if any, is
        // used.
        if (server == null) {
            if (ServerManager.getInstance().getCheckedServer() != null) {
                server = ServerManager.getInstance().getCheckedServer();
            }
        }

        if (server != null) {
            processTour(server, context, tourRef, handler);
        } else {
            // With no server known, servers are checked first, and processTour copes with a null
            // result by using the saved tour.
            ServerManager.getInstance().checkServers(context, new ServerHandler() {
                @Override
                public void onCheckedServers(Server checkedServer) {
                    processTour(ServerManager.getInstance().getCheckedServer(), context, tourRef, handler);
                }
            });
        }
    }


    /* * * * * * * * * * * * * * * * * * * *
     *                                     *
     *               PRIVATE               *
     *                                     *
     * * * * * * * * * * * * * * * * * * * */


    /**
     * Download a tour based on it last modified date.
     *
     * @param server  The server to get the tour from.
     * @param context The context.
     * @param tourRef The reference to the tour.
     * @param handler The handler for the tour.
     */
    private void processTour(final Server server, final Context context, final TourRef tourRef, final ITourHandler handler) {
        // A new file persistence is created for each call; the stored last-modified value and
        // saved tours are read through it.
        final DataFilesPersistence dataPersistence = new DataFilesPersistence(context);
        TourMLDownload tourMLDownload = new TourMLDownload();

        String lastModified = dataPersistence.getTourLastModified(tourRef.getId());
        // Downloads when a server exists and either the reference's last-modified value differs
        // from the stored one or the force_offline flag is set. Example: stored "A" and reference
        // "B" downloads; with equal values and the flag false, the saved copy is used.
        if ((server != null) && (!tourRef.getLastModified().equals(lastModified) || context.getResources().getBoolean(R.bool.force_offline))) {
            // The tour URL is the server URI and the tour path joined with no separator added.
            tourMLDownload.downloadTour(context, server.getUri() + tourRef.getPath(), dataPersistence, new DownloadHandler() {
                @Override
                public void onDownloadedTour(Tour tour) {
                    dlTourAssets(context, tour, handler);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // A download failure passes its message to the error popup.
                    onCriticalError(context, throwable.getMessage());
                }
            });
        } else {
            // Even when the saved tour is up to date, it still goes through dlTourAssets, so any
            // missing assets are fetched.
            if (dataPersistence.isTourSaved(tourRef.getId())) {
                dataPersistence.getTourById(tourRef.getId(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadTour(Tour tour) {
                        dlTourAssets(context, tour, handler);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        onCriticalError(context, throwable.getMessage());
                    }
                });
            } else {
                Log.e("DEBUG", "server is null and no internet");
                // A null message makes onCriticalError fall back to the translated
                // internet-problem text.
                onCriticalError(context, null);
            }
        }
    }


    /**
     * Download all the assets of a tour.
     *
     * @param context The context.
     * @param tour    The tour.
     * @param handler The handler for the tour.
     */
    private void dlTourAssets(final Context context, final Tour tour, final ITourHandler handler) {
        if (tour != null) {
            final DataFilesPersistence dataPersistence = new DataFilesPersistence(context);
            String themeDownloadProcess = null;
            // Download process precedence: the tour's own property, then the theme property, then
            // "Complete".
            if (ThemeManager.getInstance().getPropertyString("theme_download_process") != null) {
                themeDownloadProcess = ThemeManager.getInstance().getPropertyString("theme_download_process");
            } else {
                themeDownloadProcess = "Complete";
            }

            String tourDownloadProcess = null;
            if (TourMLManager.getInstance().getProperty(tour, "tour_download_process") != null) {
                tourDownloadProcess = TourMLManager.getInstance().getProperty(tour, "tour_download_process");
            } else {
                tourDownloadProcess = themeDownloadProcess;
            }

            // Set on the shared download manager singleton just before downloadTourAssets, so it
            // applies to this download.
            DownloadManager.getInstance().setDownloadProcess(tourDownloadProcess);
            DownloadManager.getInstance().downloadTourAssets(context, tour, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                }

                @Override
                public void onDownloadingAllAssets(int taskDone, double progress, double total) {
                }

                @Override
                public void onDownloadedAllAssets() {
                    // With a null handler, completion produces no callback at all.
                    if (handler != null) {
                        handler.onDownloadTour(tour);
                    }
                }

                @Override
                public void onFailureDownloadTask(String s, Throwable throwable) {
                    Log.e("DEBUG", "onFailureDownloadTask");
                    // getMessage may be null, in which case the popup uses the generic
                    // internet-problem message.
                    onCriticalError(context, throwable.getMessage());
                }

                @Override
                public void onCancelDownloadTask(String s) {
                    // Cancellation only logs; neither the handler nor the error popup is called.
                    Log.e("DEBUG", "onCancelDownloadTask");
                }
            });

        } else {
            Log.e("DEBUG", "tour is null");
            onCriticalError(context, null);
        }
    }


    /* * * * * * * * * * * * *
     *                       *
     *    CRITICAL ERROR     *
     *                       *
     * * * * * * * * * * * * */


    /**
     * Show a popup with the thrown error.
     *
     * @param context The context.
     * @param message The crash error message.
     */
    private void onCriticalError(Context context, String message) {
        // Dismisses any loading dialog before the error popup appears.
        if (dialog != null) {
            dialog.dismiss();
        }

        // Title and fallback message are translated for the default locale.
        String title = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_fail_download");
        if (message == null) {
            message = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "loading_internet_problem");
        }

        Popup popup = new Popup(context);
        // Only the OK button is shown, and both listeners are empty, so the popup simply closes.
        popup.hideCancelButton();
        popup.show(title, message, new Popup.IPopupButtonListener() {
            @Override
            public void onOk() {
            }

            @Override
            public void onCancel() {
            }
        });
    }


    /* * * * * * * * * * * * *
     *                       *
     *      LISTENERS        *
     *                       *
     * * * * * * * * * * * * */


    public static class ITourHandler {
        /**
         * Called by dlTourAssets once all of a tour's assets are downloaded; the default does
         * nothing, so callers override it.
         */
        public void onDownloadTour(Tour tour) {
        }
    }
}
