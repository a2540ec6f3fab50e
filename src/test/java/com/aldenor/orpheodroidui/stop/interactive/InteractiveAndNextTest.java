/*
 * Robolectric tests of the interactive stop, a grid of its next stops, and of the next stop, a
 * text and an image with one button. Both screens open from the tour menu through TourMenuStops.
 * They are checked by their views and by the intent a tap starts, read from
 * AppFixture.nextStartedActivity.
 */
package com.aldenor.orpheodroidui.stop.interactive;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.next.StopNextActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** E7: the interactive stop (a grid of its next stops) and the next stop (text, image, button to poi_ref). */
@RunWith(RobolectricTestRunner.class)
public class InteractiveAndNextTest {

    /**
     * A single content server serves the sample tour for both tests.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void interactiveStopShowsItsNextStopsAndOpensTheTappedOne() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopInteractiveActivity stop = TourMenuStops.open(menu, "poi-interactive");

        assertEquals("Pick a stop", ((TextView) stop.findViewById(R.id.stop_interactive_text)).getText().toString());
        GridLayout grid = stop.findViewById(R.id.stop_interactive_grid_layout);
        // The sample stop names two next stops, so the grid holds two cells.
        assertEquals(2, grid.getChildCount());
        assertEquals(1, grid.getColumnCount()); // three stops or fewer: one column
        View second = grid.getChildAt(1);
        // The cell's label is the title of the stop it opens.
        assertEquals("Slideshow", ((TextView) second.findViewById(R.id.stop_interactive_item_text)).getText().toString());
        // its poi_thumbnail replaced the default image
        assertTrue(((ImageView) second.findViewById(R.id.stop_interactive_item_image)).getDrawable() instanceof BitmapDrawable);

        // The tap starts the slideshow stop's screen and passes the stop id as the stop extra.
        second.performClick();
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(StopSlideShowActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("poi-slideshow", next.getStringExtra("stop"));
    }

    @Test
    public void nextStopShowsItsTextAndColoursAndOpensPoiRef() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopNextActivity stop = TourMenuStops.open(menu, "poi-next");

        TextView text = stop.findViewById(R.id.stop_next_text);
        assertEquals("Go on to the audio stop.", text.getText().toString().trim());
        // The text and background colours are compared as packed colour ints read from the views.
        assertEquals(-1, text.getCurrentTextColor());
        assertEquals(-15064194, ((ColorDrawable) stop.findViewById(R.id.stop_next_root_layout).getBackground()).getColor());
        // A BitmapDrawable shows that the stop's image was loaded into the view.
        assertTrue(((ImageView) stop.findViewById(R.id.stop_next_image)).getDrawable() instanceof BitmapDrawable);

        // The button opens the stop that poi_ref names, here the audio stop's screen.
        stop.findViewById(R.id.stop_next_next).performClick();
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(StopAudioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("poi-audio", next.getStringExtra("stop"));
    }
}
