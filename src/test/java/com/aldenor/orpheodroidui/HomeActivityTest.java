/*
 * Opens HomeActivity the way the language screen does and checks the four blocks: their layout,
 * colours and image, and which activity each tap starts. A second test edits properties on the
 * Application and tour ref that are already loaded, then taps again, and checks that the Demo tour
 * block goes either straight to the tour menu or to the tour details. All tests share a single
 * content server. The block helper finds a block by its title text and requires exactly one match.
 */
package com.aldenor.orpheodroidui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.favorites.FavoritesActivity;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.tours.TourActivity;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A7: the Home blocks, opened the way the language screen opens Home, and what a tap on each does. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * A class rule, so one content server serves the sample data to every test in this class.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void homeShowsItsBlocksAndEachBlockOpensItsScreen() {
        AppFixture.start(SERVER, "en");
        // The language screen is launched first, and launchNext then opens the activity it
        // started, which is expected to be HomeActivity.
        AppFixture.launch(LanguagesActivity.class, new Intent(AppFixture.app(), LanguagesActivity.class));
        HomeActivity home = (HomeActivity) AppFixture.launchNext();

        ViewGroup rows = home.findViewById(R.id.home_layout);
        // Two row groups holding two blocks each account for all four blocks.
        assertEquals(2, rows.getChildCount());  // four blocks: two a row
        assertEquals(2, ((ViewGroup) rows.getChildAt(0)).getChildCount());
        View tours = block(home, "Demo tour");
        // Colours are compared as packed ARGB ints, as returned by ColorDrawable.getColor.
        assertEquals(-16742021, ((ColorDrawable) tours.getBackground()).getColor());
        assertEquals(-291840, ((ColorDrawable) block(home, "Languages").getBackground()).getColor());
        assertEquals(-16777216, ((TextView) block(home, "Languages").findViewById(R.id.block_title)).getCurrentTextColor());
        assertNotNull(((ImageView) tours.findViewById(R.id.block_image)).getDrawable());

        tours.performClick();
        // Each tap is checked through the next started intent, so the taps are verified one at a
        // time and in order.
        Intent details = AppFixture.nextStartedActivity();
        assertEquals(TourActivity.class.getName(), details.getComponent().getClassName());
        // The tour block passes the id of its tour ref in the "tourRefId" extra.
        assertEquals("demo-en", details.getStringExtra("tourRefId"));
        block(home, "Favourites").performClick();
        assertEquals(FavoritesActivity.class.getName(), AppFixture.nextStartedActivity().getComponent().getClassName());
        block(home, "Unlock a tour").performClick();
        assertEquals(TourQRCodeActivity.class.getName(), AppFixture.nextStartedActivity().getComponent().getClassName());
        block(home, "Languages").performClick();
        Intent languages = AppFixture.nextStartedActivity();
        assertEquals(LanguagesActivity.class.getName(), languages.getComponent().getClassName());
        assertTrue(languages.hasExtra("languages_force_display"));
        // Unlike the other blocks, the Languages block also finishes Home and sets the
        // languages_force_display extra.
        assertTrue(home.isFinishing());
    }

    @Test
    public void aTourRefBlockOpensTheTourDirectlyWhenItSaysSoUnlessTheTourAsksForDetails() {
        Application app = AppFixture.start(SERVER, "en");
        HomeActivity home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        // This edits the loaded Application in place, so the click below depends on the activity
        // reading block 0's properties at tap time; block 0 must be the Demo tour block.
        app.getApplicationMetadata().getHome().getBlocks().get(0).getPropertySet().getList()
                .add(AppFixture.property("open_tour_directly", "true"));
        block(home, "Demo tour").performClick();
        // the tour and its assets are fetched behind a progress dialog, then the tour menu opens
        Loopers.waitFor("tour menu", 30000, () -> {
            Intent next = AppFixture.nextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MenuActivity.class.getName());
        });
        assertEquals("demo-en", TourMLManager.getInstance().getCurrentTour().getId());

        // The property added to the tour ref takes precedence over the block's open_tour_directly,
        // so the same tap now opens TourActivity.
        TourMLManager.getInstance().getTourRef(app, "demo-en").getPropertySet().getList()
                .add(AppFixture.property("tour_display_tour_details", "true"));
        block(home, "Demo tour").performClick();
        assertEquals(TourActivity.class.getName(), AppFixture.nextStartedActivity().getComponent().getClassName());
    }

    /** The Home block whose title is this text. */
    public static View block(HomeActivity home, String title) {
        // Every match is collected instead of returning the first, so a duplicate title fails the
        // assertion below.
        List<View> found = new ArrayList<>();
        ViewGroup rows = home.findViewById(R.id.home_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Each child of a row must contain a block_title view; a block without one would
                // throw a NullPointerException here.
                TextView t = row.getChildAt(j).findViewById(R.id.block_title);
                if (title.equals(t.getText().toString())) {
                    found.add(row.getChildAt(j));
                }
            }
        }
        // The message names the title, so a failure shows which block was missing or duplicated.
        assertEquals("blocks titled " + title, 1, found.size());
        return found.get(0);
    }
}
