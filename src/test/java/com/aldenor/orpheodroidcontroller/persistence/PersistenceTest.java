/*
 * Saves ids, server URIs, an Application, a Tour and media sources through the IDataPersistence
 * interface, then reads each back and compares it. The shared roundTrip runs against both the
 * files-based and the SharedPreferences-based implementation. Loads report through callback
 * objects, so results are captured in AtomicReference holders and checked after the call returns.
 * The files-based test also covers lookups that fail and the rule that an asset counts as saved
 * only when all of its sources are.
 */
package com.aldenor.orpheodroidcontroller.persistence;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidcontroller.persistence.sharedpref.DataSharedPrefPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** F3: what the app saves (application, tours, sources, ids) loads back the same, in both persistences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PersistenceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Gson builds the fixtures and also serves as the comparison, since objects are compared by
     * their serialised JSON.
     */
    private final Gson gson = new Gson();

    /**
     * Gson's fromJson parses leniently, so the single-quoted JSON in these fixtures is accepted.
     */
    private final Application app = gson.fromJson("{'id':'app-1','lastModified':'2024-05-01T10:00:00.000'}", Application.class);
    private final Tour tour = gson.fromJson("{'id':'demo-en','lang':'en','lastModified':'2024-05-01T10:00:00.000'}", Tour.class);
    /**
     * An asset with two sources: roundTrip saves only the first, so areSourcesSaved can be checked
     * before and after the second one is saved.
     */
    private final Asset asset = gson.fromJson("{'id':'a1','type':'image','sourceList':["
            + "{'uri':'http://h/media/one.png','format':'image/png','filesize':3},"
            + "{'uri':'http://h/media/two.png','format':'image/png','filesize':4}]}", Asset.class);

    /**
     * Expects a fresh, empty store: the first assertion requires that no application id has been
     * saved yet.
     */
    private void roundTrip(IDataPersistence persistence) {
        assertNull(persistence.getApplicationId());
        persistence.saveApplicationID("app-1");
        persistence.saveVersionID("v7");
        persistence.saveServerURIs(new String[]{"http://a/", "http://b/"});
        assertEquals("app-1", persistence.getApplicationId());
        assertEquals("v7", persistence.getVersionId());
        assertArrayEquals(new String[]{"http://a/", "http://b/"}, persistence.getServerURIs());

        persistence.saveApplication(app, null);
        assertTrue(persistence.isApplicationSaved("app-1"));
        // The callback only fills the holder, and the assertion reads it right after the call, so
        // this expects the load to report before getApplicationById returns; an empty holder would
        // make the comparison below fail.
        final AtomicReference<Application> loadedApp = new AtomicReference<>();
        persistence.getApplicationById("app-1", new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                loadedApp.set(application);
            }
        });
        // Comparing the Gson output checks every serialised field without depending on an equals
        // implementation in the model.
        assertEquals(gson.toJson(app), gson.toJson(loadedApp.get()));

        persistence.saveTour(tour, null);
        // The tour's last-modified value is stored by its own call, separately from the tour
        // itself.
        persistence.saveTourLastModified(tour.getId(), tour.getLastModified());
        assertTrue(persistence.isTourSaved("demo-en"));
        assertEquals("2024-05-01T10:00:00.000", persistence.getTourLastModified("demo-en"));
        final AtomicReference<Tour> loadedTour = new AtomicReference<>();
        persistence.getTourById("demo-en", new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour t) {
                loadedTour.set(t);
            }
        });
        assertEquals(gson.toJson(tour), gson.toJson(loadedTour.get()));

        assertFalse(persistence.isSourceSaved("http://h/media/one.png"));
        // The file path keeps its double slash, and the assertions below expect it back character
        // for character.
        persistence.saveSource(new SourceDB("http://h/media/one.png", "one.png", "/x/assets//one.png", 3), null);
        assertTrue(persistence.isSourceSaved("http://h/media/one.png"));
        final AtomicReference<SourceDB> source = new AtomicReference<>();
        // GetSourceHandler has both an onNext and an onError method, so both are written out even
        // though only onNext matters here.
        persistence.getSourceByUri("http://h/media/one.png", new IDataPersistence.GetSourceHandler() {
            @Override
            public void onNext(SourceDB sourceDB) {
                source.set(sourceDB);
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });
        assertEquals("/x/assets//one.png", source.get().getFilePath());
        assertEquals("http://h/media/one.png", source.get().getUri());
    }

    @Test
    public void filesPersistenceLoadsBackWhatItSaved() {
        // Before anything is saved, the files store has no server URIs at all, rather than an
        // empty array.
        DataFilesPersistence persistence = new DataFilesPersistence(context);
        assertNull(persistence.getServerURIs());
        roundTrip(persistence);

        // an asset counts as saved only when every one of its sources is
        assertFalse(persistence.areSourcesSaved(asset));
        persistence.saveSource(new SourceDB("http://h/media/two.png", "two.png", "/x/assets//two.png", 4), null);
        assertTrue(persistence.areSourcesSaved(asset));

        final AtomicReference<Throwable> failure = new AtomicReference<>();
        persistence.getApplicationById("unknown", new PersistenceHandler() {
            @Override
            public void onFailure(Throwable throwable) {
                failure.set(throwable);
            }
        });
        // A missing id reaches onFailure with this exact message instead of delivering a null
        // application.
        assertEquals("APPLICATION NOT FOUND", failure.get().getMessage());
        final AtomicReference<Throwable> noSource = new AtomicReference<>();
        persistence.getSourceByUri("http://h/media/none.png", new IDataPersistence.GetSourceHandler() {
            @Override
            public void onNext(SourceDB sourceDB) {
            }

            @Override
            public void onError(Throwable throwable) {
                noSource.set(throwable);
            }
        });
        // A missing URI reaches onError of GetSourceHandler with its own message.
        assertEquals("SOURCE NOT FOUND", noSource.get().getMessage());
    }

    @Test
    public void sharedPrefPersistenceLoadsBackWhatItSaved() {
        // The SharedPreferences store is only taken through the common round trip.
        roundTrip(new DataSharedPrefPersistence(context));
    }
}
