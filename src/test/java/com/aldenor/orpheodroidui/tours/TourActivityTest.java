/*
 * Drives the tour details screen against two content servers: the plain one, and one whose
 * tours/demo-en.xml names media/missing.png in place of the news background image. The first test
 * goes from the Home block through the whole download to the tour menu. The second clears the
 * sources of the two tour image assets before it opens the screen. The third makes the tour
 * QR-locked but already unlocked, lets its download fail, and checks that the download is not
 * retried. AppFixture.start sets up the app before each screen opens, and text() and
 * missingRequests() read the screen and the server's request log.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.HomeActivity;
import com.aldenor.orpheodroidui.HomeActivityTest;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** B3: the tour details opened from the Home TOURS block, its download and play. */
@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {

    /**
     * The plain content server, shared by the class's tests.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    /** The tour names a media file that the server doesn't have. */
    @ClassRule
    public static final ContentServerRule MISSING_MEDIA = new ContentServerRule("tours/demo-en.xml",
            xml -> xml.replace("media/news-bg.png", "media/missing.png"));

    @Test
    public void detailsShowTheTourDownloadItAndPlay() {
        AppFixture.start(SERVER, "en");
        HomeActivity home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        HomeActivityTest.block(home, "Demo tour").performClick();
        // launchNext opens the intent that the block click started; the cast fails if the block
        // opened some other screen.
        TourActivity tour = (TourActivity) AppFixture.launchNext();

        assertEquals("Demo tour", tour.getOrpheoActionBar().getTitleTextView().getText().toString());
        assertEquals("A short tour with one stop of each kind.", text(tour, R.id.tour_description));
        assertNotNull(((ImageView) tour.findViewById(R.id.tour_image)).getDrawable());
        assertEquals(1, ((GridView) tour.findViewById(R.id.tour_gallerie)).getAdapter().getCount());
        // tour_distance comes after tour_duration in the TourRef and takes the band
        assertEquals("1.2 km", text(tour, R.id.tour_duration));
        assertEquals(-16742021, ((ColorDrawable) tour.findViewById(R.id.bandeau).getBackground()).getColor());

        // The state reads Download only after the screen has fetched the tour XML and found its
        // assets missing.
        Loopers.waitFor("tour fetched", () -> "Download".equals(text(tour, R.id.tour_item_state)));
        tour.findViewById(R.id.tour_item_action).performClick();
        // The click changes the state text and shows the percentage at once, before any file
        // arrives.
        assertEquals("Downloading…", text(tour, R.id.tour_item_state));
        assertEquals(View.VISIBLE, tour.findViewById(R.id.tour_item_progress_percentage).getVisibility());
        // Up to 30 s, because every asset of the tour is fetched from the server.
        Loopers.waitFor("downloaded", 30000, () -> "Start the tour".equals(text(tour, R.id.tour_item_state)));

        tour.findViewById(R.id.tour_item_action).performClick();
        // nextStartedActivity only returns the intent, so the test checks its class, its restore
        // extra and which tour became current, without starting the menu.
        Intent menu = AppFixture.nextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.hasExtra(NavigationViewActivity.EXTRA_RESTORE_TOUR_ID));
        assertEquals("demo-en", TourMLManager.getInstance().getCurrentTour().getId());
    }

    @Test
    public void aTourWhoseImagesHaveNoSourceOpens() {
        Application application = AppFixture.start(SERVER, "en");
        // start returns the same Application object it made current, so clearing sources here
        // changes what the screen reads.
        for (Asset asset : application.getAssetList()) {
            if (asset.getId().equals("tour-vignette") || asset.getId().equals("tour-image")) {
                asset.getSourceList().clear();
            }
        }

        TourActivity tour = AppFixture.launch(TourActivity.class,
                new Intent(AppFixture.app(), TourActivity.class).putExtra("tourRefId", "demo-en"));

        assertEquals("Demo tour", tour.getOrpheoActionBar().getTitleTextView().getText().toString());
        // With no image source, the gallery gets no adapter at all rather than an empty one.
        assertNull(((GridView) tour.findViewById(R.id.tour_gallerie)).getAdapter());
    }

    @Test
    public void aQrCodeTourWhoseDownloadFailsWaitsForATap() {
        Application application = AppFixture.start(MISSING_MEDIA, "en");
        // Adds tour_qrcode to the demo-en TourRef; findFirst().get() throws if that ref is
        // missing.
        application.getTourRefList().stream().filter(r -> r.getId().equals("demo-en")).findFirst().get()
                .getPropertySet().getList().add(AppFixture.property("tour_qrcode", "UNLOCK-1"));
        // The same code stored under the tour id in the QR code preferences marks the tour as
        // unlocked, so the screen starts the download without a tap.
        AppFixture.app().getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE, 0).edit()
                .putString("demo-en", "UNLOCK-1").commit();

        TourActivity tour = AppFixture.launch(TourActivity.class,
                new Intent(AppFixture.app(), TourActivity.class).putExtra("tourRefId", "demo-en"));
        // Both conditions are needed: the state reads Download before the download begins too, so
        // a request for the missing file proves the attempt happened.
        Loopers.waitFor("download failed", 30000, () -> missingRequests() > 0 && "Download".equals(text(tour, R.id.tour_item_state)));
        // A further second of looper time, in which any retry would reach the server.
        Loopers.runFor(1000);

        // Exactly one request for the missing file: after the failure the screen waits for a tap
        // instead of downloading again.
        assertEquals(1, missingRequests());
        assertEquals("Download", text(tour, R.id.tour_item_state));
    }

    /**
     * Counts only the requests made to MISSING_MEDIA whose text contains the missing path.
     */
    private static long missingRequests() {
        return MISSING_MEDIA.server().getRequests().stream().filter(r -> r.contains("media/missing.png")).count();
    }

    private static String text(TourActivity tour, int id) {
        return ((TextView) tour.findViewById(id)).getText().toString();
    }
}
