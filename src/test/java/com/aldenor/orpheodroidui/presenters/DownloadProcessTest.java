/*
 * Checks how a tour's download state and asset downloads follow from what is saved on disk,
 * against a local content server shared by the class. Each test starts the app in English, shows
 * the home screen and looks up the "demo-en" tour ref. fetchTour saves the tour XML with no asset.
 * saveWith rewrites the download-process properties and saves the tour again. openDirectly calls
 * startTourDirectly, waits for the tour menu to start, then waits for the asset task to finish so
 * the next check sees every file. tourRequests counts GETs of the tour path, which tells a fresh
 * fetch from use of the saved copy.
 */
package com.aldenor.orpheodroidui.presenters;

import android.content.Intent;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.HomeActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tour state and download rules TourPresenter rests on: state from the saved sources, the saved copy
 * used while its last-modified matches the TourRef's, and the asset download processes a tour names
 * (tour_download_process), seen through TourPresenter.startTourDirectly opening the tour menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadProcessTest {

    /**
     * One server for the whole class; tests read its request log as counts taken before and after
     * a step, not as totals.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    private HomeActivity home;
    private DataFilesPersistence persistence;
    private TourRef tourRef;

    @Before
    public void setUp() {
        AppFixture.start(SERVER, "en");
        home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        persistence = AppFixture.persistence();
        // The ref comes from the current application's tour list; fetchTour downloads its path and
        // openDirectly opens it.
        tourRef = TourMLManager.getInstance().getTourRef(TourMLManager.getInstance().getCurrentApplication(), "demo-en");
    }

    @Test
    public void stateComesFromTheSavedSourcesAndTheSavedCopyIsUsedWhileItsLastModifiedMatches() {
        Tour tour = fetchTour();
        TourPresenter presenter = new TourPresenter();
        // Only the XML is saved so far and no asset source, so the state is UPDATE_NEEDED.
        assertEquals(TourState.UPDATE_NEEDED, presenter.getTourDownloadState(persistence, tour));
        AtomicBoolean one = new AtomicBoolean();
        // A single asset downloaded on its own leaves some sources saved and others missing, which
        // the next check expects as PARTIAL_UPDATE_NEEDED.
        DownloadManager.getInstance().downloadAsset(home, TourMLManager.getInstance().getAsset(tour, "audio-media"), persistence,
                new DownloadAssetHandler() {
                    @Override
                    public void onDownloadedAllAssets() {
                        one.set(true);
                    }
                });
        // The download reports through a callback, so the state check must wait for the flag or it
        // could run before the file is saved.
        Loopers.waitFor("one asset", one::get);
        assertEquals(TourState.PARTIAL_UPDATE_NEEDED, presenter.getTourDownloadState(persistence, tour));

        // Tour XML fetches so far; opening must not add one while the saved last-modified matches
        // the TourRef's.
        int tourRequests = tourRequests();
        openDirectly();
        // openDirectly has waited for the asset task to end, so every asset is in and the state is
        // DOWNLOADED.
        assertEquals(TourState.DOWNLOADED, presenter.getTourDownloadState(persistence, tour));
        assertEquals("the saved copy, its last-modified matching", tourRequests, tourRequests());

        // An old last-modified no longer matches the TourRef's, so the next open fetches the XML
        // again and the count goes from n to n + 1.
        persistence.saveTourLastModified("demo-en", "2000-01-01T00:00:00.000");
        openDirectly();
        assertEquals("fetched again", tourRequests + 1, tourRequests());
    }

    @Test
    public void progressiveOpensTheTourOnceTheIntroductionsAssetsAreInAndFetchesThemFirst() {
        Tour tour = fetchTour();
        // Keycode 101 is poi-audio's in the sample tour, so that stop becomes the introduction.
        saveWith(tour, "Progressive", "101");
        // Requests logged before opening; the four that follow must be the introduction's assets.
        int before = SERVER.server().getRequests().size();
        openDirectly();

        // poi-audio (keycode 101) is the introduction: its four assets are required, so fetched first
        Set<String> intro = new HashSet<>();
        for (AssetRef ref : TourMLManager.getInstance().getStopById(tour, "poi-audio").getAssetRefList()) {
            Asset asset = TourMLManager.getInstance().getAsset(tour, ref.getId());
            assertTrue(ref.getId(), persistence.areSourcesSaved(asset));
            // The log holds "GET " plus a path, so the server base at the front of the asset URI
            // is swapped for "/" to match it.
            intro.add("GET " + asset.getSourceList().get(0).getUri().replace(SERVER.base(), "/"));
        }
        List<String> requests = SERVER.server().getRequests();
        // Compared as sets: the four must come before any other asset, in any order among
        // themselves.
        assertEquals(intro, new HashSet<>(requests.subList(before, before + 4)));
    }

    @Test
    public void completeSpecificAndPreloadedOpenTheTourOnceEveryAssetIsIn() {
        Tour tour = fetchTour();
        for (String process : new String[]{"Complete", "Specific", "Preloaded"}) {
            // Saved sources are wiped before each process, so a pass cannot succeed on files left
            // by the pass before.
            for (File source : new File(AppFixture.app().getExternalFilesDir(null), "database/sources").listFiles()) {
                source.delete();
            }
            // A null keycode leaves no introduction property, since saveWith removes any earlier
            // one.
            saveWith(tour, process, null);
            openDirectly();
            // Once openDirectly returns, every asset of the tour must be saved, whichever of the
            // three processes is set.
            for (Asset asset : tour.getAssetList()) {
                assertTrue(process + " " + asset.getId(), persistence.areSourcesSaved(asset));
            }
        }
    }

    /** TourPresenter.startTourDirectly(TourRef), as a tour_ref block with open_tour_directly runs it. */
    private void openDirectly() {
        // Takes any activity started earlier, so the wait below sees only the one this call
        // starts.
        AppFixture.nextStartedActivity();
        new TourPresenter().startTourDirectly(home, tourRef);
        AtomicReference<Intent> next = new AtomicReference<>();
        // Polls for up to 30 seconds, because the required assets are downloaded before the menu
        // opens.
        Loopers.waitFor("tour menu", 30000, () -> {
            next.set(AppFixture.nextStartedActivity());
            return next.get() != null;
        });
        // The started screen must be the tour menu and not some other screen.
        assertEquals(MenuActivity.class.getName(), next.get().getComponent().getClassName());
        // let the rest of the download end before the next step
        Loopers.waitFor("download end", 30000, () -> DownloadManager.getInstance().getDownloadAssetsTask().getStatus()
                == android.os.AsyncTask.Status.FINISHED);
    }

    /** The tour's XML downloaded and saved with its last-modified, as a tour card does; no asset. */
    private Tour fetchTour() {
        // Holds the tour handed to the callback; it is read only after the wait sees it set.
        AtomicReference<Tour> tour = new AtomicReference<>();
        new TourMLDownload().downloadTour(home, SERVER.base() + tourRef.getPath(), persistence, new DownloadHandler() {
            @Override
            public void onDownloadedTour(Tour t) {
                tour.set(t);
            }
        });
        Loopers.waitFor("tour", () -> tour.get() != null);
        return tour.get();
    }

    /** Saves the tour again with this tour_download_process (and introduction keycode). */
    private void saveWith(Tour tour, String process, String introKeycode) {
        List<Property> properties = tour.getTourMetaData().getPropertySet().getList();
        // Old values go first, so each call leaves exactly one process property and at most one
        // introduction keycode.
        properties.removeIf(p -> p.getName().equals("tour_download_process") || p.getName().equals("tour_poi_introduction_keycode"));
        properties.add(AppFixture.property("tour_download_process", process));
        if (introKeycode != null) {
            properties.add(AppFixture.property("tour_poi_introduction_keycode", introKeycode));
        }
        // Saved again so that openDirectly, which uses the saved copy while its last-modified
        // matches, reads the new process.
        persistence.saveTour(tour, null);
    }

    /**
     * Counts logged requests whose path starts with /tours/demo-en, that is, fetches of this
     * tour's XML.
     */
    private static int tourRequests() {
        int n = 0;
        for (String r : SERVER.server().getRequests()) {
            if (r.startsWith("GET /tours/demo-en")) {
                n++;
            }
        }
        return n;
    }
}
