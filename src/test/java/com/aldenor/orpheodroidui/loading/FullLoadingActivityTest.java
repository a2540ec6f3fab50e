/*
 * Tests the full loading screen, which saves the application, every tour and all their assets
 * before the language screen. Each test first resets the app's state and turns on
 * full_download_content. The first test reaches FullLoadingActivity through BootActivity and
 * checks storage afterwards. The second counts requests for the application to show that a pause
 * and resume does not load twice. The third uses a server address with no tour saved and checks
 * that the error popup's OK closes the app. The loading runs on a worker thread, so the tests poll
 * with Loopers.waitFor until its result shows.
 */
package com.aldenor.orpheodroidui.loading;

import android.app.Dialog;
import android.content.Intent;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.aldenor.testing.ResourceOverrides;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A5: full loading (R.bool.full_download_content on) from BootActivity: the application and every tour with its assets. */
@RunWith(RobolectricTestRunner.class)
public class FullLoadingActivityTest {

    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule();

    /**
     * One content server for the class; it serves demo-app and its tours and records each request
     * line.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    /**
     * Taken after each reset, so tests read the saved data of the current run.
     */
    private DataFilesPersistence persistence;

    @Before
    public void setUp() {
        AppFixture.reset();
        // Set after the reset, so BootActivity chooses the full loading screen.
        ResourceOverrides.set(R.bool.full_download_content, true);
        persistence = AppFixture.persistence();
    }

    @Test
    public void everyTourIsSavedWithItsAssetsThenTheLanguagesOpen() {
        // Only the server list is saved; the application itself is not loaded yet.
        persistence.saveServerURIs(new String[]{SERVER.base()});

        AppFixture.launch(BootActivity.class, new Intent(AppFixture.app(), BootActivity.class));
        // launchNext launches what BootActivity started, which the cast shows to be the full
        // loading screen.
        FullLoadingActivity loading = (FullLoadingActivity) AppFixture.launchNext();
        final Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it polled.
        Loopers.waitFor("next activity", 60000, () -> (next[0] = AppFixture.nextStartedActivity()) != null);

        assertEquals(LanguagesActivity.class.getName(), next[0].getComponent().getClassName());
        // the loading screen starts the next one, then finishes, on a worker thread
        Loopers.waitFor("loading finished", loading::isFinishing);
        assertTrue(persistence.isApplicationSaved("demo-app"));
        List<TourRef> refs = TourMLManager.getInstance().getCurrentApplication().getTourRefList();
        // The application lists two tours, and every asset of each must have its sources saved.
        assertEquals(2, refs.size());
        for (TourRef ref : refs) {
            Tour tour = savedTour(ref.getId());
            assertNotNull(ref.getId(), tour);
            for (Asset asset : tour.getAssetList()) {
                assertTrue(ref.getId() + " " + asset.getId(), persistence.areSourcesSaved(asset));
            }
        }
    }

    @Test
    public void aLoadingPausedAndResumedLoadsOnceAndGoesOn() {
        persistence.saveServerURIs(new String[]{SERVER.base()});
        // The count before the run, so only requests from this loading are counted.
        long before = applicationRequests();

        ActivityController<FullLoadingActivity> loading = Robolectric.buildActivity(FullLoadingActivity.class,
                new Intent(AppFixture.app(), FullLoadingActivity.class)).setup();
        // e.g. the screen turned off and on
        loading.pause().resume();
        final Intent[] next = new Intent[1];
        Loopers.waitFor("next activity", 60000, () -> (next[0] = AppFixture.nextStartedActivity()) != null);

        assertEquals(LanguagesActivity.class.getName(), next[0].getComponent().getClassName());
        // Exactly one more application request: the resume does not start a second load.
        assertEquals(before + 1, applicationRequests());
    }

    @Test
    public void offlineATourNeverSavedShowsAnErrorWhoseOkClosesTheApp() {
        // Starting once makes demo-app the current application, which the reset does not clear, as
        // checked below.
        AppFixture.start(SERVER, "en");
        AppFixture.reset();
        // Only this address is saved, so no tour can come from the class's server and none was
        // saved before; the test treats this as offline.
        persistence.saveServerURIs(new String[]{"http://127.0.0.1:9/"});

        FullLoadingActivity loading = AppFixture.launch(FullLoadingActivity.class,
                new Intent(AppFixture.app(), FullLoadingActivity.class));
        Loopers.waitFor("error popup", () -> ShadowDialog.getLatestDialog() != null);

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof Popup);
        assertEquals("demo-app", TourMLManager.getInstance().getCurrentApplication().getId());
        // OK on the error popup finishes the loading screen and starts nothing.
        popup.findViewById(R.id.popup_ok).performClick();
        assertTrue(loading.isFinishing());
        assertNull(AppFixture.nextStartedActivity());
    }

    private static long applicationRequests() {
        // Counts the recorded request lines that start with "GET /app/demo-app".
        return SERVER.server().getRequests().stream().filter(r -> r.startsWith("GET /app/demo-app")).count();
    }

    private Tour savedTour(String id) {
        // The value is read right after getTourById returns, so a tour comes back only if its
        // callback has run by then; otherwise the result is null, which the caller's assertNotNull
        // reports with the tour id.
        final AtomicReference<Tour> tour = new AtomicReference<>();
        persistence.getTourById(id, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour t) {
                tour.set(t);
            }
        });
        return tour.get();
    }
}
