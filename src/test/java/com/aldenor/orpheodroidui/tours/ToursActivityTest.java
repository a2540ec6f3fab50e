/*
 * Tests the tours list and its cards. The MORE_TOURS server rewrites demo-app.xml so that each
 * TOURS block naming demo also names extra, and it adds two English TourRefs: extra-en, with
 * tour_index 0, and extra-hidden-en, hidden from the default list. The tests check the page order
 * and the filtering, follow one card through download, pause, resume and play, and rotate a screen
 * whose card has a store link. page() gets a card's view from the fragment the pager adapter
 * holds, and title() and state() read its text views.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.HomeActivity;
import com.aldenor.orpheodroidui.HomeActivityTest;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** B1, B2: the tours list and a tour card's download, pause, resume and play. */
@RunWith(RobolectricTestRunner.class)
public class ToursActivityTest {

    /**
     * The plain content server, shared by the class's tests.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    /** More English tours: one sorted first by tour_index, one hidden; the TOURS blocks name two refs. */
    @ClassRule
    public static final ContentServerRule MORE_TOURS = new ContentServerRule("app/demo-app.xml", xml -> xml
            .replace("<tourml:Property tourml:name=\"tour_ref\">demo</tourml:Property>",
                    "<tourml:Property tourml:name=\"tour_ref\">demo</tourml:Property>"
                            + "<tourml:Property tourml:name=\"tour_ref\">extra</tourml:Property>")
            .replace("</tourml:Application>", tourRef("extra-en", "Extra tour", "<tourml:Property tourml:name=\"tour_index\">0</tourml:Property>")
                    + tourRef("extra-hidden-en", "Hidden tour", "<tourml:Property tourml:name=\"tour_hide_from_default_list\">true</tourml:Property>")
                    + "</tourml:Application>"));

    /**
     * Builds a TourRef XML string. Both added refs use the path tours/demo-en, so the server needs
     * no new tour file. The property text goes into the PropertySet without escaping.
     */
    private static String tourRef(String id, String title, String property) {
        return "<tourml:TourRef tourml:id=\"" + id + "\" xml:lang=\"en\" tourml:lastModified=\"2024-05-01T10:00:00.000\""
                + " tourml:path=\"tours/demo-en\" tourml:preloaded=\"false\"><tourml:Title>" + title + "</tourml:Title>"
                + "<tourml:PropertySet>" + property + "</tourml:PropertySet></tourml:TourRef>";
    }

    @Test
    public void aToursBlockListsTheLanguagesToursInTourIndexOrder() {
        AppFixture.start(MORE_TOURS, "en");
        HomeActivity home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        HomeActivityTest.block(home, "Demo tour").performClick();
        // The block click started ToursActivity; launchNext opens it.
        ToursActivity tours = (ToursActivity) AppFixture.launchNext();

        // The intent carries the refs the block names, in the block's order, demo then extra.
        assertArrayEquals(new String[]{"demo", "extra"}, tours.getIntent().getStringArrayExtra("tours"));
        ViewPager pager = tours.findViewById(R.id.tours_pager_vertical);
        // Two pages out of four TourRefs, for the reasons the comment below gives.
        assertEquals(2, pager.getAdapter().getCount());
        // A page's fragment has a null view until it is created, so this waits for the second
        // page.
        Loopers.waitFor("pages", () -> page(tours, 1) != null);
        // extra-en has tour_index 0, demo-en 1; demo-fr is in another language, extra-hidden-en hidden
        assertEquals("Extra tour", title(page(tours, 0)));
        assertEquals("Demo tour", title(page(tours, 1)));
    }

    @Test
    public void aCardDownloadsItsTourWithProgressPausesResumesAndPlays() {
        AppFixture.start(SERVER, "en");
        // a language choice opens intent_languages_next_activity when the app has no Home
        ToursActivity tours = AppFixture.launch(ToursActivity.class, new Intent(AppFixture.app(), ToursActivity.class));
        // The screen is opened directly here, not from a Home block.
        Loopers.waitFor("card", () -> page(tours, 0) != null);
        View card = page(tours, 0);
        assertEquals("Demo tour", title(card));
        // the card fetches the tour's XML, whose assets are not there yet
        Loopers.waitFor("tour state", () -> "Download".equals(state(card)));

        // The action button starts the download; later pauses and resumes go through the state
        // image.
        card.findViewById(R.id.tour_item_action).performClick();
        assertEquals("Downloading…", state(card));
        card.findViewById(R.id.tour_item_state_image).performClick();
        // The click sets the state text and the pause flag on the manager's running asset task.
        assertEquals("Paused", state(card));
        assertTrue(DownloadManager.getInstance().getDownloadAssetsTask().isPause());
        // After 1.1 s of looper time the state must still read Paused, so no progress update has
        // overwritten it.
        Loopers.runFor(1100);
        assertEquals("Paused", state(card));

        // A second click on the same image resumes the download.
        card.findViewById(R.id.tour_item_state_image).performClick();
        assertEquals("Downloading…", state(card));
        Loopers.waitFor("downloaded", 30000, () -> "Start the tour".equals(state(card)));
        // When the download is done, the progress text gives a size ending in Ko.
        assertTrue(((TextView) card.findViewById(R.id.tour_item_progress_text)).getText().toString().endsWith(" Ko"));

        // Once the tour is downloaded, the same image plays it; the menu intent is checked without
        // being launched.
        card.findViewById(R.id.tour_item_state_image).performClick();
        Intent menu = AppFixture.nextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // Playing also makes demo-en the current tour.
        assertEquals("demo-en", TourMLManager.getInstance().getCurrentTour().getId());
    }

    @Test
    public void aCardWithAStoreLinkTurnsWithTheScreen() {
        Application application = AppFixture.start(SERVER, "en");
        // The store link is added before the screen is built, so the card is created with it.
        application.getTourRefList().stream().filter(r -> r.getId().equals("demo-en")).findFirst().get()
                .getPropertySet().getList().add(AppFixture.property("tour_playstore_url", "https://example.org/app"));
        ActivityController<ToursActivity> controller = Robolectric.buildActivity(ToursActivity.class,
                new Intent(AppFixture.app(), ToursActivity.class)).setup();
        Loopers.waitFor("card", () -> page(controller.get(), 0) != null);

        // A copy of the current configuration in which only the orientation changes.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller hands the change to the activity as a rotation; the card is then looked
        // up again through controller.get().
        controller.configurationChange(landscape);
        assertEquals("Demo tour", title(page(controller.get(), 0)));
    }

    /**
     * Package-private so other tests in this package can use it; it returns null while the page's
     * fragment has no view.
     */
    static View page(ToursActivity tours, int index) {
        ViewPager pager = tours.findViewById(R.id.tours_pager_vertical);
        return ((ToursPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.tour_item_title)).getText().toString();
    }

    private static String state(View card) {
        return ((TextView) card.findViewById(R.id.tour_item_state)).getText().toString();
    }
}
