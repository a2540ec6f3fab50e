package com.aldenor.orpheodroidui.stop.slideshow;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.github.chrisbanes.photoview.PhotoView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;

/**
 * E4: the slideshow stop (a GalleryActivity: image pager, caption panel) of the sample tour, opened from the tour
 * menu. The full-screen image screen opens from the card's images: StopCardActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowAndImagesTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    /** The page the pager shows for that position (ViewPager.LayoutParams.position). */
    public static PhotoView page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if ((int) getField(child.getLayoutParams(), "position") == position) {
                return (PhotoView) child;
            }
        }
        throw new AssertionError("no page " + position);
    }

    @Test
    public void swipesThroughItsImagesWithTheirCaptionsZoomAndClosesOnTheStopFinish() {
        StopSlideShowActivity slideshow = TourMenuStops.open(TourMenuStops.tourMenu(SERVER), "poi-slideshow");
        ViewPager pager = slideshow.findViewById(R.id.stop_slideshow_viewpager);
        TextView caption = slideshow.findViewById(R.id.stop_slideshow_sliding_content_textview);
        View left = slideshow.findViewById(R.id.stop_slideshow_arrow_left);
        View right = slideshow.findViewById(R.id.stop_slideshow_arrow_right);

        assertEquals("Slideshow stop", ((TextView) slideshow.findViewById(R.id.actionbar_custom_view_title)).getText().toString());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, slideshow.findViewById(R.id.stop_slideshow_indicator).getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        // title, legend and copyright of the first image
        assertEquals("Slide one\nThe hall\n© Demo", caption.getText().toString());
        assertFalse(left.isEnabled());

        // zoomed in on the second image before going to it: it shows unzoomed
        page(pager, 1).setScale(2f);
        right.performClick();
        Loopers.runFor(50);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1f, page(pager, 1).getScale(), 0.01f);
        assertEquals("The garden", caption.getText().toString()); // its description wins
        assertTrue(left.isEnabled());
        pager.setCurrentItem(2); // a swipe
        assertEquals("Slide three", caption.getText().toString());
        assertFalse(right.isEnabled());

        // a tap on the image hides the caption panel, another shows it again
        View panel = slideshow.findViewById(R.id.stop_slideshow_sliding_content);
        page(pager, 2).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        page(pager, 2).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // the tour menu closes the open stop (BROADCAST_ACTION_STOP_FINISH)
        slideshow.sendBroadcast(new Intent(StopActivity.BROADCAST_ACTION_STOP).putExtra(StopActivity.BROADCAST_ACTION_STOP_FINISH, true));
        Loopers.runFor(50);
        assertTrue(slideshow.isFinishing());
    }

    @Test
    public void theCaptionPanelFollowsTheLengthOfEachCaptionAndThePageShown() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // the second image has a five-line description
        TourMLManager.getInstance().getAsset(TourMLManager.getInstance().getCurrentTour(), "slide-2").getPropertySet()
                .getList().add(AppFixture.property("image_description", "One<br />two<br />three<br />four<br />five"));
        StopSlideShowActivity slideshow = TourMenuStops.open(menu, "poi-slideshow");
        ViewPager pager = slideshow.findViewById(R.id.stop_slideshow_viewpager);
        TextView caption = slideshow.findViewById(R.id.stop_slideshow_sliding_content_textview);
        SlidingUpPanelLayout panel = slideshow.findViewById(R.id.stop_slideshow_sliding_panel);
        View arrow = slideshow.findViewById(R.id.stop_slideshow_sliding_content_image);

        pager.setCurrentItem(1);
        Loopers.runFor(50);
        // more than three lines: the panel shows its arrow and can be dragged open
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertTrue((boolean) getField(panel, "mIsTouchEnabled"));
        pager.setCurrentItem(2);
        Loopers.runFor(50);
        assertEquals(View.GONE, arrow.getVisibility());
        assertFalse((boolean) getField(panel, "mIsTouchEnabled"));

        // an image downloaded meanwhile leaves the caption and arrows on the page shown
        callInstanceMethod(slideshow, "initSlideShow");
        Loopers.runFor(50);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Slide three", caption.getText().toString());
        assertFalse(slideshow.findViewById(R.id.stop_slideshow_arrow_right).isEnabled());
    }
}
