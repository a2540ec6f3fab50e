package com.aldenor.orpheodroidui.menu;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.keyboard.StopKeyboardFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.StopMapFragment;
import com.aldenor.orpheodroidui.menu.fragments.news.StopNewsFragment;
import com.aldenor.orpheodroidui.menu.fragments.popup.StopPopupFragment;
import com.aldenor.orpheodroidui.menu.fragments.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.menu.fragments.unknown.StopUnknownFragment;
import com.aldenor.orpheodroidui.menu.fragments.vuforia.StopVuforiaFragment;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.Loopers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.aldenor.orpheodroidui.menu.EditedTourServer.connection;
import static com.aldenor.orpheodroidui.menu.EditedTourServer.property;
import static com.aldenor.orpheodroidui.menu.EditedTourServer.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1, C9 (tab types): the tour menu builds its tabs from the tour's tab_group and opens the introduction stop. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /** The sample tour with an intro stop (keycode 103, once), and after its five tabs: a tab type the app does not
     *  know, a vuforia tab, a Tab with no content and a non-Tab stop under the tab group (neither gives a tab). */
    @ClassRule
    public static final EditedTourServer SERVER = new EditedTourServer(
            property("tour_poi_introduction_keycode", "103") + property("tour_poi_introduction_open_once", "true"),
            tab("tab-other", "panorama", "news") + tab("tab-vuforia", "vuforia", "news")
                    + "<tourml:Stop tourml:id=\"tab-empty\" tourml:view=\"Tab\"><tourml:Title>Empty</tourml:Title></tourml:Stop>"
                    + connection("tabs", "tab-empty") + connection("tabs", "poi-html")
                    + "<tourml:Stop tourml:id=\"popup-1\" tourml:view=\"popup\"><tourml:Title>Popup</tourml:Title>"
                    + "<tourml:AssetRef tourml:id=\"card-image\" tourml:usage=\"image\"/><tourml:PropertySet>"
                    + property("popup_description_text", "&lt;p&gt;Look up.&lt;/p&gt;") + "</tourml:PropertySet></tourml:Stop>"
                    + connection("list", "popup-1"));

    @Test
    public void menuBuildsTheTabsOfTheTabGroupAndOpensTheIntroStopOnce() {
        AppFixture.start(SERVER, "en");
        MenuActivity menu = AppFixture.openMenu(AppFixture.openTour(SERVER, "demo-en")).get();

        Intent intro = AppFixture.nextStartedActivity();
        assertEquals(StopSlideShowActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("poi-slideshow", intro.getStringExtra("stop"));

        List<String> titles = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        for (int i = 0; i < menu.mTabMenuFragments.getTabWidget().getTabCount(); i++) {
            titles.add(((TextView) menu.mTabMenuFragments.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString());
            types.add(menu.mMenuFragments.get(i).getClass());
        }
        assertEquals(Arrays.asList("List", "Keypad", "Map", "News", "Scan", "tab-other", "tab-vuforia"), titles);
        assertEquals(Arrays.asList(StopListFragment.class, StopKeyboardFragment.class, StopMapFragment.class,
                StopNewsFragment.class, StopQRCodeFragment.class, StopUnknownFragment.class, StopVuforiaFragment.class), types);

        // a tap on a tab shows its page
        TourMenu.showTab(menu, 5);
        assertEquals(5, menu.mPager.getCurrentItem());
        assertEquals("Poi ref not found", menu.getOrpheoActionBar().getTitleTextView().getText().toString());
        assertEquals(menu.getString(R.string.stop_vuforia_unavailable), ((TextView) TourMenu.showTab(menu, 6).getView()).getText().toString());

        // tour_poi_introduction_open_once: the menu of the tour started again does not open it again
        while (AppFixture.nextStartedActivity() != null) {
            // the menu's permission requests
        }
        new TourPresenter().startTourDirectly(menu, menu.mTour);
        AppFixture.launchNext();
        for (Intent started; (started = AppFixture.nextStartedActivity()) != null; ) {
            assertNotEquals(StopSlideShowActivity.class.getName(), String.valueOf(started.getComponent() == null ? null : started.getComponent().getClassName()));
        }
    }

    /** A tab's stop data read again (as when its view is made again) lists the stop's assets once each. */
    @Test
    public void aTabsStopDataReadAgainListsItsAssetsOnce() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        MenuFragment map = TourMenu.showTab(menu, 2);
        map.updateDataMenuFragment();
        assertEquals(3, map.mAssets.size());
    }

    /** C9: a popup stop tapped in the stop list opens over the menu, on its stack of popup fragments, and its
     *  close button closes it. */
    @Test
    public void popupStopTappedInTheListShowsItsTextAndImageAndItsCloseButtonClosesIt() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        ListView list = menu.findViewById(R.id.list_listview);
        int position = list.getAdapter().getCount() - 1;
        assertEquals("Popup", ((Stop) list.getAdapter().getItem(position)).getTitle());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Loopers.runFor(50);

        StopPopupFragment popup = (StopPopupFragment) menu.getSupportFragmentManager().findFragmentByTag("popupFragment_0");
        assertEquals(R.id.menu_layout, ((View) popup.getView().getParent()).getId());
        assertEquals(Arrays.asList(popup), menu.popUpVisibleFragments);
        assertTrue(shadowOf((WebView) popup.getView().findViewById(R.id.stop_popup_webview)).getLastLoadDataWithBaseURL().data.contains("<p>Look up.</p>"));
        assertNotNull(((ImageView) popup.getView().findViewById(R.id.stop_popup_imageview)).getDrawable());
        popup.getView().findViewById(R.id.stop_popup_close).performClick();
        Loopers.runFor(50);
        assertFalse(popup.isAdded());
        assertTrue(menu.popUpVisibleFragments.isEmpty());
    }
}
