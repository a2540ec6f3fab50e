/*
 * Tests favourites end to end and FavoritePresenter's storage rules. The first test adds a stop
 * through the stop screen's menu-plus popup, lists and opens it from FavoritesActivity, then
 * removes it through the same menu. menuPlus clicks the menu-plus icon, takes the latest popup,
 * finds its ListView depth-first with find, and clicks the item whose title matches. stored reads
 * the JSON that FavoritePresenter keeps under "favorites" in the app's shared preferences and
 * strips its outer wrapper, so the last test can compare the stop ids grouped by tour.
 */
package com.aldenor.orpheodroidui.favorites;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.HomeActivity;
import com.aldenor.orpheodroidui.HomeActivityTest;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.FavoritePresenter;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidui.stop.card.StopCardActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B5: favourites from a stop screen's menu-plus, listed in FavoritesActivity; FavoritePresenter's rules. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * One content server for the class, giving the demo-en and demo-fr tours that
     * AppFixture.openTour loads.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void aStopAddedFromTheMenuPlusIsListedOpensAndIsRemoved() {
        AppFixture.start(SERVER, "en");
        Tour tour = AppFixture.openTour(SERVER, "demo-en");
        HomeActivity home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        // poi-card is the stop whose row shows the title, artist and date checked below.
        Stop card = TourMLManager.getInstance().getStopById(tour, "poi-card");
        StopCardActivity stop = (StopCardActivity) AppFixture.launch(StopCardActivity.class,
                StopIntentFactory.createStopActivityIntent(home, card));

        menuPlus(stop, "Add to favourites");
        // The presenter reads the stored favourites, so the menu item's effect is checked in
        // storage, not only on screen.
        assertTrue(new FavoritePresenter().isStopAlreadyInFavorites(stop, card));

        HomeActivityTest.block(home, "Favourites").performClick();
        // launchNext launches the activity that the Favourites block started.
        FavoritesActivity favorites = (FavoritesActivity) AppFixture.launchNext();
        ListView list = favorites.findViewById(R.id.favorites_list);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built straight from the adapter, not taken from the laid-out list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Card stop", ((TextView) row.findViewById(R.id.favorites_title)).getText().toString());
        assertEquals("A. Painter", ((TextView) row.findViewById(R.id.favorites_artiste)).getText().toString());
        assertEquals("1890", ((TextView) row.findViewById(R.id.favorites_date)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent opened = AppFixture.nextStartedActivity();
        assertEquals(StopCardActivity.class.getName(), opened.getComponent().getClassName());
        // The opened stop is named by its id in the "stop" extra.
        assertEquals("poi-card", opened.getStringExtra("stop"));

        menuPlus(stop, "Remove from favourites");
        assertFalse(new FavoritePresenter().isStopAlreadyInFavorites(stop, card));
        // The list reloads in onResume; calling it shows the removal made from the stop screen.
        favorites.onResume();
        // The list is empty because poi-card was the only favourite.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** A favourite whose image is downloaded once the list is shown: its row shows the image then. */
    @Test
    public void aRowShowsTheImageDownloadedAfterTheListIsShown() {
        AppFixture.start(SERVER, "en");
        Tour tour = AppFixture.openTour(SERVER, "demo-en");
        // The favourite is stored first, so the list has a row before any image exists.
        new FavoritePresenter().addStopToFavorites(AppFixture.app(), tour, TourMLManager.getInstance().getStopById(tour, "poi-audio"));
        // its thumbnail not saved any more: the list downloads it, after it is shown
        AppFixture.forget("audio-thumbnail.png");
        // Background work is held back until the returned Runnable runs, so the list is shown
        // before the thumbnail download.
        Runnable downloads = AppFixture.holdBackgroundTasks();
        FavoritesActivity favorites = AppFixture.launch(FavoritesActivity.class, new Intent(AppFixture.app(), FavoritesActivity.class));
        ListView list = favorites.findViewById(R.id.favorites_list);
        // The row is laid out while the download is still held back.
        assertEquals(1, list.getChildCount());

        // Running the held tasks lets the download finish; the row that is already shown then gets
        // the bitmap.
        downloads.run();
        ImageView image = list.getChildAt(0).findViewById(R.id.favorites_image);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void addAppendsToTheToursListAndRemoveClearsTheStopFromEveryTour() {
        AppFixture.start(SERVER, "en");
        Context context = AppFixture.app();
        Tour en = AppFixture.openTour(SERVER, "demo-en");
        Tour fr = AppFixture.openTour(SERVER, "demo-fr");
        FavoritePresenter presenter = new FavoritePresenter();
        Stop card = TourMLManager.getInstance().getStopById(en, "poi-card");
        presenter.addStopToFavorites(context, en, card);
        // Adding the same stop twice keeps both copies: duplicates are not merged.
        presenter.addStopToFavorites(context, en, card);
        presenter.addStopToFavorites(context, en, TourMLManager.getInstance().getStopById(en, "poi-audio"));
        // Favourites are grouped by tour id, so the French tour gets its own list.
        presenter.addStopToFavorites(context, fr, TourMLManager.getInstance().getStopById(fr, "poi-card"));
        assertEquals("{\"demo-en\":[\"poi-card\",\"poi-card\",\"poi-audio\"],\"demo-fr\":[\"poi-card\"]}", stored(context));

        // the first copy of the id goes from each tour; a tour left empty goes
        presenter.removeStopFromFavorites(context, en, card);
        // Worked case: demo-en loses one of its two poi-card copies and demo-fr, left empty, loses
        // its key.
        assertEquals("{\"demo-en\":[\"poi-card\",\"poi-audio\"]}", stored(context));
        // This check takes no tour, and the copy left in demo-en still counts as a favourite.
        assertTrue(presenter.isStopAlreadyInFavorites(context, card));
    }

    private static String stored(Context context) {
        String json = context.getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE)
                .getString("favorites", null);
        // Removes the stopsByTour prefix and one final brace:
        // {"stopsByTour":{"demo-en":["poi-card"]}} becomes {"demo-en":["poi-card"]}; with nothing
        // saved, getString gives null, so call it only after an add.
        return json.replace("{\"stopsByTour\":", "").replaceAll("}$", "");
    }

    /** Opens the action bar's menu-plus and taps its item with this title. */
    private static void menuPlus(AppCompatActivity activity, String title) {
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_custom_view_menu_plus).performClick();
        // The popup is the latest one the app opened, so this must follow the click at once.
        PopupWindow popup = shadowOf(AppFixture.app()).getLatestPopupWindow();
        ListView items = find(popup.getContentView());
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem item = (MenuItem) adapter.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                // Items are matched by title, not by position, so menu order does not matter.
                items.performItemClick(null, i, i);
                popup.dismiss();
                return;
            }
        }
        // No item with that title fails the test rather than clicking nothing.
        throw new AssertionError("no menu-plus item " + title);
    }

    /**
     * Depth-first search of the popup's views for the first ListView; returns null when none is
     * found.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
