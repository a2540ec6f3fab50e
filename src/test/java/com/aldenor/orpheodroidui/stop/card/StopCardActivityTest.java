/*
 * Robolectric tests that open the sample tour's card stop through TourMenuStops and check what it
 * shows and what it starts: the cartel texts, the image pager, the list of related stops and the
 * action bar's menu. They also check the full-screen image screen that the pager's images open.
 * Each test starts the app against the class-wide content server. It then changes the tour's refs
 * or files and saves the tour before any screen that reads them is built. Intents are read from
 * AppFixture.nextStartedActivity in the order they were started, so each tap is followed straight
 * away by the read of the intent it started.
 */
package com.aldenor.orpheodroidui.stop.card;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.presenters.FavoritePresenter;
import com.aldenor.orpheodroidui.stop.StopProps;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.image.StopImageFullScreenActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.aldenor.orpheodroidui.stop.slideshow.SlideshowAndImagesTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

/** E5 (and E4's full-screen image, which the card's images open): the card stop of the sample tour. */
@RunWith(RobolectricTestRunner.class)
public class StopCardActivityTest {

    /**
     * A single content server serves the tour and its files to every test of the class.
     * TourMenuStops.tourMenu starts the app against it.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    /**
     * Trims the text so that whitespace around the tour's values does not fail the equality
     * checks. A view with this id that is not a TextView makes the cast throw ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void showsTheCartelItsImagesAndListsAndSharesAndKeepsItInFavourites() {
        // The refs are added after the menu has opened but before the stop opens, so the card
        // screen that open builds already sees them.
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // the card also has a video (its thumbnail heads the images), a second image and a share image
        StopProps.ref("poi-card", "video-media", "video_media");
        StopProps.ref("poi-card", "video-thumbnail", "video_thumbnail");
        StopProps.ref("poi-card", "slide-2", "image");
        StopProps.ref("poi-card", "card-image", "poi_share_image");
        // The save comes after the refs are added, so the saved copy holds them too. The anonymous
        // PersistenceHandler is empty and overrides nothing.
        AppFixture.persistence().saveTour(TourMLManager.getInstance().getCurrentTour(), new PersistenceHandler() {
        }); // as downloaded: the full-screen image screen reads the saved tour
        // The type argument of open is inferred from the assignment. Because open's cast is
        // unchecked, a different screen would only fail here with ClassCastException.
        StopCardActivity card = TourMenuStops.open(menu, "poi-card");

        // Each cartel field is compared with the sample tour's text for the card stop.
        assertEquals("The Lake", text(card, R.id.stop_card_cartel_title));
        assertEquals("A. Painter", text(card, R.id.stop_card_cartel_author));
        assertEquals("1850-1920", text(card, R.id.stop_card_cartel_author_infos));
        assertEquals("1890", text(card, R.id.stop_card_cartel_date));
        assertEquals("Oil on canvas", text(card, R.id.stop_card_cartel_techniques));
        assertEquals("60 x 80 cm", text(card, R.id.stop_card_cartel_dimensions));
        assertEquals("© Demo", text(card, R.id.stop_card_cartel_copyright));
        assertEquals("A view of the lake.", text(card, R.id.stop_card_description));
        // The separator's colour is compared as the packed int that ColorDrawable.getColor
        // returns.
        assertEquals(-16742021, ((ColorDrawable) card.findViewById(R.id.stop_card_cartel_separator).getBackground()).getColor());
        assertEquals(View.GONE, card.findViewById(R.id.stop_card_mediacontroller).getVisibility()); // no audio

        // images: the video first, then the card's images
        ViewPager header = card.findViewById(R.id.stop_audio_viewpager);
        // Three pages: the video's thumbnail page first, followed by the card's two images.
        assertEquals(3, header.getAdapter().getCount());
        // Page 0 is the video's thumbnail, so its click starts the video screen for this stop
        // instead of the full-screen image screen.
        page(header, 0).performClick();
        Intent video = AppFixture.nextStartedActivity();
        assertEquals(StopVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("poi-card", video.getStringExtra("stop"));
        // Page 1 is made current first, as a visitor would swipe to it, and only then is its view
        // clicked.
        header.setCurrentItem(1);
        page(header, 1).performClick();
        // launchNext builds the activity of the intent just started, so the full-screen screen
        // exists and its views can be read.
        StopImageFullScreenActivity image = (StopImageFullScreenActivity) AppFixture.launchNext();
        ViewPager images = image.findViewById(R.id.stop_image_full_screen_viewpager);
        assertEquals(2, images.getAdapter().getCount());
        // The full-screen pager counts only the images and not the video: 2 against the header's
        // 3. Header page 1 therefore maps to position 0.
        assertEquals(0, images.getCurrentItem()); // card-image, the one tapped, alone
        assertEquals(View.GONE, image.findViewById(R.id.stop_image_full_screen_indicator).getVisibility());
        assertEquals("Card stop", text(image, R.id.actionbar_custom_view_title));

        // its list asset: the stops it names
        assertEquals("See also", text(card, R.id.stop_card_list_title));
        LinearLayout items = card.findViewById(R.id.stop_card_list_layout);
        // The list holds two related stops. The first item shows its thumbnail and the second
        // item's image view is hidden.
        assertEquals(2, items.getChildCount());
        assertEquals("Audio stop", ((TextView) items.getChildAt(0).findViewById(R.id.list_item_text)).getText().toString());
        assertEquals(View.VISIBLE, items.getChildAt(0).findViewById(R.id.list_item_image).getVisibility()); // its poi_thumbnail
        assertEquals(View.GONE, items.getChildAt(1).findViewById(R.id.list_item_image).getVisibility());
        // Tapping the second item starts the screen of the stop it names, a video stop here.
        items.getChildAt(1).performClick();
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(StopVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("poi-video", next.getStringExtra("stop"));

        // the action bar's "+" menu: favourites (the application has a FAVORITES menu) and share (poi_share_image)
        assertEquals(View.VISIBLE, card.findViewById(R.id.actionbar_custom_view_menu_plus).getVisibility());
        // The plus menu is read by reflection on the private fields mActionBar and menuPlus.
        // Renaming either field breaks this line at run time, not at compile time.
        Menu plus = getField(getField(card, "mActionBar"), "menuPlus");
        assertTrue(plus.findItem(R.id.item_favorites).isVisible());
        // performIdentifierAction runs the item's handler as a tap would, and flags 0 asks for no
        // extra behaviour.
        plus.performIdentifierAction(R.id.item_favorites, 0);
        // The check goes through a new FavoritePresenter, so the favourite has to be readable
        // outside the card's own presenter.
        assertTrue(new FavoritePresenter().isStopAlreadyInFavorites(card, StopProps.stop("poi-card")));
        plus.performIdentifierAction(R.id.item_share, 0);
        // Sharing goes through a chooser, so the ACTION_SEND intent is nested in the chooser's
        // EXTRA_INTENT.
        Intent chooser = AppFixture.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is the file of card-image, the ref that was given the poi_share_image
        // usage at the start of the test.
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("card-image.png"));
    }

    @Test
    public void fullScreenImagesKeepTheirTextsWhenAnImageFileIsMissing() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        AppFixture.forget("slide-1.png"); // the slideshow's first image: its source is missing
        AppFixture.persistence().saveTour(TourMLManager.getInstance().getCurrentTour(), new PersistenceHandler() {
        });
        // Builds the image screen directly with the tour, stop and position extras it reads,
        // without going through a stop screen. Position 1 is the second image.
        StopImageFullScreenActivity image = AppFixture.launch(StopImageFullScreenActivity.class,
                new Intent(menu, StopImageFullScreenActivity.class).putExtra("tour", TourMLManager.getInstance().getCurrentTour().getId())
                        .putExtra("stop", "poi-slideshow").putExtra("position", 1));

        ViewPager images = image.findViewById(R.id.stop_image_full_screen_viewpager);
        // The slideshow stop has three images, and the image whose file is missing still gets a
        // page.
        assertEquals(3, images.getAdapter().getCount());
        // The missing file leaves page 0 without a drawable instead of stopping the screen from
        // opening.
        assertNull(page(images, 0).getDrawable());
        // The caption follows the current page: position 1 from the intent here, then page 2 after
        // the move below.
        assertEquals("The garden", text(image, R.id.stop_image_full_screen_textview));
        images.setCurrentItem(2);
        assertEquals("Slide three", text(image, R.id.stop_image_full_screen_textview));
    }
}
