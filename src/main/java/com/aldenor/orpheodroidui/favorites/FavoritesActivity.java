/*
 * Lists the user's favourite stops across tours and opens a stop when its row is tapped. Each
 * onResume reads the favourites JSON from shared preferences as a map from tour id to stop ids. It
 * loads each tour through DataFilesPersistence and builds a FavoritesItem for each stop found,
 * with title, author and date properties. Each item's thumbnail is fetched afterwards through
 * DownloadManager and the stored source file, and the list is refreshed when a bitmap is ready.
 * Tapping a row makes the item's tour current, starts the stop screen with the previous tour's id
 * for restoring, and logs an analytics event.
 */
package com.aldenor.orpheodroidui.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesActivity extends NavigationViewActivity {

    /**
     * Created in onCreate and used by every tour and source lookup in onResume.
     */
    DataFilesPersistence dataPersistence;
    /**
     * Rebuilt on each onResume and handed to the adapter, so a tapped row's position indexes this
     * list directly.
     */
    List<FavoritesItem> favoritesItems;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites);

        // mActionBar comes from NavigationViewActivity; here the home button is hidden and the
        // title is translated.
        mActionBar.displayHome(false);
        mActionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "title_favorites"));
        initNavigationView(R.id.navigation_view, R.id.drawer_layout);

        listView = (ListView) findViewById(R.id.favorites_list);

        dataPersistence = new DataFilesPersistence(this);
    }

    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);

        // A missing key gives null, and Gson returns null for null input, so the favorites null
        // check covers a user with no saved favourites.
        String serializedFavorites = prefs.getString("favorites", null);
        Gson gson = new Gson();
        Favorites favorites = gson.fromJson(serializedFavorites, Favorites.class);
        // A fresh list each time, so favourites removed on another screen disappear when this one
        // resumes.
        favoritesItems = new ArrayList<>();
        if (favorites != null) {

            HashMap<String, List<String>> stopsMap = favorites.getStopsByTour();
            if (stopsMap != null) {
                // Example: a stored map {t1: [s1, s2]} leads to two loads of tour t1, one per stop
                // id, each building its own item.
                for (Map.Entry<String, List<String>> entry : stopsMap.entrySet()) {
                    List<String> stopIds = entry.getValue();
                    if (stopIds != null) {
                        for (final String stopId : stopIds) {
                            String tourId = entry.getKey();
                            dataPersistence.getTourById(tourId, new PersistenceHandler() {
                                @Override
                                public void onSuccessLoadTour(final Tour tour) {
                                    // Asset types passed to getAsset to pick the image shown in
                                    // the row.
                                    List<String> types = new ArrayList<>();
                                    types.add("poi_thumbnail");
                                    types.add("list_item_image");

                                    // A stop id that the loaded tour no longer contains gives
                                    // null, and no row is added for it.
                                    Stop stop = TourMLManager.getInstance().getStopById(tour, stopId);
                                    if (stop != null) {
                                        final FavoritesItem item = new FavoritesItem();
                                        item.title = stop.getTitle();
                                        item.artiste = TourMLManager.getInstance().getProperty(stop, "cartel_author");
                                        item.date = TourMLManager.getInstance().getProperty(stop, "cartel_date");
                                        item.tour = tour;
                                        item.stop = stop;

                                        Asset asset = TourMLManager.getInstance().getAsset(tour, stop, types);

                                        // The item is added to the list right away. Its image
                                        // stays null until the download and source lookup fill it
                                        // in and the list is told.
                                        DownloadManager.getInstance().downloadAsset(FavoritesActivity.this, asset, dataPersistence,
                                                new DownloadAssetHandler() {
                                                    @Override
                                                    public void onDownloadedAsset(DownloadAsset downloadedAsset) {
                                                        // Only the first source of the downloaded asset is
                                                        // used; its uri is the key for the stored file
                                                        // lookup.
                                                        Source source = downloadedAsset.getAsset().getSourceList().get(0);
                                                        if (source != null && source.getUri() != null) {

                                                            dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                                                @Override
                                                                public void onSuccessLoadSource(SourceDB sourceFromPersistence) {
                                                                    Log.d("DEBUG", "On Succeed Load Source ");
                                                                    if (sourceFromPersistence != null) {
                                                                        // The bitmap is decoded from the file path recorded
                                                                        // for that source.
                                                                        item.image = ImageFactory.createBitmapFromFilePath(FavoritesActivity.this,sourceFromPersistence.getFilePath());
                                                                        // The list may be shown already: its rows are
                                                                        // bound again, on the UI thread, with the image.
                                                                        listView.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                ((FavoritesAdapter) listView.getAdapter()).notifyDataSetChanged();
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                        );

                                        favoritesItems.add(item);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        // The adapter is given the same list that the callbacks above add to.
        FavoritesAdapter stopAdaptater = new FavoritesAdapter(this, favoritesItems);
        listView.setAdapter(stopAdaptater);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight to favoritesItems because the adapter shows that same
                // list in the same order.
                FavoritesItem item = favoritesItems.get(position);

                Tour selectedTour = item.tour;
                // The previous current tour is read before it is replaced so its id can go into
                // the intent; an empty string is sent when there was none.
                Tour currentTour = TourMLManager.getInstance().getCurrentTour();
                TourMLManager.getInstance().setCurrentTour(selectedTour);

                Stop stop = item.stop;
                Intent intent = StopIntentFactory.createStopActivityIntent(FavoritesActivity.this, stop);
                // When the factory returns null, no screen is started and no analytics event is
                // logged.
                if (intent != null) {
                    intent.putExtra(EXTRA_RESTORE_TOUR_ID, currentTour != null ? currentTour.getId() : "");
                    FavoritesActivity.this.startActivity(intent);

                    // Analytics
                    Bundle bundle = new Bundle();
                    // The event records the tour language, the stop's analytics title and the list
                    // screen as the place it was opened from.
                    bundle.putString(getResources().getString(R.string.analytics_parameter_tour_locale), selectedTour.getLang());
                    bundle.putString(getResources().getString(R.string.analytics_parameter_poi_title), stop.getGATitle());
                    bundle.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from), getResources().getString(R.string.analytics_screen_list));
                    FirebaseAnalytics.getInstance(FavoritesActivity.this).logEvent(getResources().getString(R.string.analytics_event_select_poi), bundle);
                }

            }
        });

        // Reports this screen to analytics on every resume, not only on first creation.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, getResources().getString(R.string.analytics_screen_favorites), getResources().getString(R.string.analytics_screen_favorites));
    }
}
