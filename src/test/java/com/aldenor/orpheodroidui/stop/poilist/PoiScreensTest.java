/*
 * Checks the POI list and POI map stops opened from the tour menu. The list shows the stop's two
 * child stops, and tapping one starts that stop's screen with its id in the "stop" extra. The map
 * shows a marker per child stop, and clicking one opens that stop. After a rotation, each screen's
 * frame holds a single child. All three tests share the class-wide content server.
 */
package com.aldenor.orpheodroidui.stop.poilist;

import android.content.Intent;
import android.widget.ListView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.poimap.StopPoiMapActivity;
import com.aldenor.orpheodroidui.stop.poimap.StopPoiMapFragment;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.aldenor.orpheodroidui.menu.fragments.MapTabsTest.marker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** E8: the POI list and POI map stops (a list / a map of the stop's own stops, each opening its stop). */
@RunWith(RobolectricTestRunner.class)
public class PoiScreensTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void poiListStopListsItsStopsAndOpensTheTappedOne() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopPoiListActivity stop = TourMenuStops.open(menu, "poi-list");

        // The fragment is found by the frame it lives in; position 1 of its stops is expected to
        // be poi-url, the stop the click below must open.
        StopPoiListFragment fragment = (StopPoiListFragment) stop.getSupportFragmentManager()
                .findFragmentById(R.id.stop_poi_list_frame_layout);
        ListView list = fragment.getView().findViewById(R.id.list_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("poi-url", fragment.stops.get(1).getId());

        // performItemClick with position 1 and id 1 invokes the list's item listener as a tap
        // would, with no row view passed.
        list.performItemClick(null, 1, 1);
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(StopHTMLActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("poi-url", next.getStringExtra("stop"));
    }

    @Test
    public void poiMapStopShowsItsMarkersAndOpensTheTappedOne() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopPoiMapActivity stop = TourMenuStops.open(menu, "poi-map");
        StopPoiMapFragment fragment = (StopPoiMapFragment) stop.getSupportFragmentManager()
                .findFragmentById(R.id.stop_poi_map_frame_layout);
        // Markers appear only after the map loads, so the test polls for one before looking up the
        // other.
        Loopers.waitFor("map markers", () -> marker(fragment.getView(), "poi-audio") != null);

        assertNotNull(marker(fragment.getView(), "poi-video"));
        marker(fragment.getView(), "poi-audio").performClick();
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(StopAudioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("poi-audio", next.getStringExtra("stop"));
    }

    @Test
    public void poiListAndMapStopsShowOneListAndOneMapAfterARotation() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // The helper rotates the stop and returns the child count of the given frame; 1 means the
        // fragment was not added a second time.
        assertEquals(1, TourMenuStops.frameChildrenAfterARotation(menu, StopPoiListActivity.class, "poi-list",
                R.id.stop_poi_list_frame_layout));
        assertEquals(1, TourMenuStops.frameChildrenAfterARotation(menu, StopPoiMapActivity.class, "poi-map",
                R.id.stop_poi_map_frame_layout));
    }
}
