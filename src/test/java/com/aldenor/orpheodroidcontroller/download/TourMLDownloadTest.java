/*
 * Checks the TourML download against the content server: downloadApplication and downloadTour
 * fetch and parse a document, hand it to a DownloadHandler callback, and save it through
 * DataFilesPersistence. It is then read back from that cache and compared with the downloaded
 * object through their Gson JSON. The download callbacks may come after the call returns, so each
 * test waits on an AtomicReference with Loopers.waitFor before asserting. A missing document must
 * come back through onFailure, both for a single tour and for a tour set that holds one.
 */
package com.aldenor.orpheodroidcontroller.download;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.aldenor.orpheodroidcontroller.download.tourml.TourMLApi;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLApiHandler;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** F1: TourML documents downloaded with the real Persister path, then cached with Gson. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TourMLDownloadTest {

    /**
     * One server for the class; SERVER.base() is the root under which the app/ and tours/ paths
     * are requested.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    private Context context;
    /**
     * Created fresh for each test and given the server through saveServerURIs before any download.
     */
    private DataFilesPersistence persistence;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        persistence = new DataFilesPersistence(context);
        persistence.saveServerURIs(new String[]{SERVER.base()});
    }

    @Test
    public void applicationIsParsedSavedAndReloadedFromTheCache() {
        // The handler may be called after downloadApplication returns, so the result is passed out
        // through an AtomicReference and awaited.
        final AtomicReference<Application> downloaded = new AtomicReference<>();
        new TourMLDownload().downloadApplication(context, SERVER.base() + "app/demo-app", persistence, new DownloadHandler() {
            @Override
            public void onDownloadedApplication(Application application) {
                downloaded.set(application);
            }
        });
        Loopers.waitFor("application", () -> downloaded.get() != null);

        Application app = downloaded.get();
        assertEquals("demo-app", app.getId());
        // The sample application is expected to have two languages, demo-en as its first tour
        // reference, and a home made of blocks.
        assertEquals(2, app.getApplicationMetadata().getLanguageList().size());
        assertEquals("demo-en", app.getTourRefList().get(0).getId());
        assertTrue(app.getApplicationMetadata().getHome().getBlocks().size() > 0);

        final AtomicReference<Application> cached = new AtomicReference<>();
        // The cache is checked right after this call with no wait, so getApplicationById must call
        // its handler before it returns.
        persistence.getApplicationById("demo-app", new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                cached.set(application);
            }
        });
        assertNotNull(cached.get());
        // Comparing the Gson JSON of both objects checks every serialized field the cache keeps,
        // without relying on equals in the model classes.
        assertEquals(new Gson().toJson(app), new Gson().toJson(cached.get()));
    }

    @Test
    public void tourIsParsedSavedWithItsLastModified() {
        final AtomicReference<Tour> downloaded = new AtomicReference<>();
        new TourMLDownload().downloadTour(context, SERVER.base() + "tours/demo-en", persistence, new DownloadHandler() {
            @Override
            public void onDownloadedTour(Tour tour) {
                downloaded.set(tour);
            }
        });
        Loopers.waitFor("tour", () -> downloaded.get() != null);

        Tour tour = downloaded.get();
        assertEquals("demo-en", tour.getId());
        assertEquals("en", tour.getLang());
        assertEquals("root", tour.getTourMetaData().getRootStopRef().getId());
        // At least one stop must carry the tab_group view, so the parse has to keep each stop's
        // view.
        boolean hasTabGroup = false;
        for (Stop stop : tour.getStopList()) {
            hasTabGroup |= "tab_group".equals(stop.getView());
        }
        assertTrue(hasTabGroup);
        // The tour's last-modified value is also stored on its own and can be read back by tour
        // id.
        assertEquals(tour.getLastModified(), persistence.getTourLastModified("demo-en"));

        final AtomicReference<Tour> cached = new AtomicReference<>();
        persistence.getTourById("demo-en", new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour t) {
                cached.set(t);
            }
        });
        assertEquals(new Gson().toJson(tour), new Gson().toJson(cached.get()));
    }

    @Test
    public void unknownDocumentIsReportedAsAFailure() {
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // tours/nope names no document on the server; the failure's message is expected to contain
        // "file not found".
        new TourMLDownload().downloadTour(context, SERVER.base() + "tours/nope", persistence, new DownloadHandler() {
            @Override
            public void onFailure(Throwable e) {
                failure.set(e);
            }
        });
        Loopers.waitFor("failure", () -> failure.get() != null);
        assertTrue(failure.get().getMessage().contains("file not found"));

        // a tour of a set that fails is reported as well
        final AtomicReference<Throwable> setFailure = new AtomicReference<>();
        // A set of one existing and one missing tour: getTours must still report the failure
        // although demo-en downloads.
        new TourMLApi().getTours(new Gson().fromJson("{'listTour':[{'uri':'" + SERVER.base() + "tours/demo-en'},{'uri':'"
                + SERVER.base() + "tours/nope'}]}", TourSet.class), new TourMLApiHandler() {
            @Override
            public void onFailure(Throwable e) {
                setFailure.set(e);
            }
        });
        Loopers.waitFor("failure of the set", () -> setFailure.get() != null);
        assertTrue(setFailure.get().getMessage().contains("file not found"));
    }
}
