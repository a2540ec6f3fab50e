/*
 * Checks where the tile map, the Mapbox map and the map-list tabs place their markers, and which
 * stop a marker tap opens. The server appends three map tabs after the sample's five, so they sit
 * at indexes 5, 6 and 7. It also adds a latitude/longitude marker for poi-slideshow to the sample
 * map: the replacement pair puts a marker-gps-1 reference after each marker-2 reference, and the
 * server throws if none is found. Tests wait on the loopers until markers, tiles or maps exist,
 * then assert positions in pixels or LatLng and read the stop opened from the next started intent.
 */
package com.aldenor.orpheodroidui.menu.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.EditedTourServer;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.TourMenu;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerUserPosition;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.StopMapBoxFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.StopMapFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.maplist.MapListFragment;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.Loopers;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.qozix.tileview.markers.MarkerLayout;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static com.aldenor.orpheodroidui.menu.EditedTourServer.connection;
import static com.aldenor.orpheodroidui.menu.EditedTourServer.markerAsset;
import static com.aldenor.orpheodroidui.menu.EditedTourServer.property;
import static com.aldenor.orpheodroidui.menu.EditedTourServer.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C4, C5, C6: the tile map, Mapbox map and map list tabs, and where markers are placed. */
@RunWith(RobolectricTestRunner.class)
public class MapTabsTest {

    /**
     * A route of three points in GeoJSON's longitude, latitude order. Its second point, (6.1290,
     * 45.8990), is read back as LatLng(45.8990, 6.1290). The quotes are turned into &quot; before
     * it is put into a TourML property value.
     */
    private static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":"
            + "{\"type\":\"LineString\",\"coordinates\":[[6.1280,45.9000],[6.1290,45.8990],[6.1300,45.8980]]}}]}";

    /** The sample tour; its map also has a marker at a latitude/longitude (the map's centre); three more tabs: a
     *  Mapbox map (two markers by latitude/longitude, a GeoJSON route, the centre button), a map with the
     *  list panel, whose marker is a room (zone-3) holding two stops, and a map of 300 x 200 whose archive has no
     *  ImageProperties.xml, with a marker in its middle. */
    @ClassRule
    public static final EditedTourServer SERVER = new EditedTourServer("",
            markerAsset("marker-gps-1", "poi-slideshow", "latitude", "45.8990", "longitude", "6.1290", "title", "Slides")
                    + markerAsset("marker-gps-2", "poi-video", "latitude", "45.9000", "longitude", "6.1280", "title", "Video")
                    + tab("tab-mapbox", "mapbox", "mapbox")
                    + "<tourml:Stop tourml:id=\"mapbox\" tourml:view=\"Map\"><tourml:Title>Outdoors</tourml:Title>"
                    + "<tourml:AssetRef tourml:id=\"marker-gps-1\" tourml:usage=\"marker\"/><tourml:AssetRef tourml:id=\"marker-gps-2\" tourml:usage=\"marker\"/>"
                    + "<tourml:PropertySet>" + property("map_mapbox_ID", "garden") + property("mapbox_display_center_position_button", "true")
                    + property("mapbox_geojson", GEOJSON.replace("\"", "&quot;")) + "</tourml:PropertySet></tourml:Stop>"
                    + tab("tab-maplist", "map", "maplist")
                    + "<tourml:Stop tourml:id=\"maplist\" tourml:view=\"Map\"><tourml:Title>Rooms</tourml:Title>"
                    + "<tourml:AssetRef tourml:id=\"map-1\" tourml:usage=\"map\"/><tourml:AssetRef tourml:id=\"marker-room\" tourml:usage=\"marker\"/>"
                    + "<tourml:PropertySet>" + property("map_open_list_on_map", "true") + "</tourml:PropertySet></tourml:Stop>"
                    + markerAsset("marker-room", "room", "x", "50", "y", "50", "title", "Room")
                    + "<tourml:Stop tourml:id=\"room\" tourml:view=\"List Item\"><tourml:Title>Room</tourml:Title><tourml:PropertySet>"
                    + property("poi_zone_id", "zone-3") + property("keycode", "130") + "</tourml:PropertySet></tourml:Stop>"
                    + connection("room", "poi-audio") + connection("room", "poi-slideshow")
                    + tab("tab-plain", "map", "plain")
                    + "<tourml:Stop tourml:id=\"plain\" tourml:view=\"Map\"><tourml:Title>Plain</tourml:Title>"
                    + "<tourml:AssetRef tourml:id=\"map-plain\" tourml:usage=\"map\"/><tourml:AssetRef tourml:id=\"marker-plain\" tourml:usage=\"marker\"/>"
                    + "<tourml:PropertySet>" + property("map_zoom", "fit") + "</tourml:PropertySet></tourml:Stop>"
                    + "<tourml:Asset tourml:id=\"map-plain\" tourml:type=\"map\"><tourml:Source tourml:uri=\"http://127.0.0.1:8787/media/pano1\""
                    + " tourml:format=\"application/zip\" tourml:filesize=\"483\"><tourml:PropertySet>" + property("map_width", "300")
                    + property("map_height", "200") + "</tourml:PropertySet></tourml:Source></tourml:Asset>"
                    + markerAsset("marker-plain", "poi-card", "x", "50", "y", "50", "title", "Card"),
            "<tourml:AssetRef tourml:id=\"marker-2\" tourml:usage=\"marker\"/>",
            "<tourml:AssetRef tourml:id=\"marker-2\" tourml:usage=\"marker\"/><tourml:AssetRef tourml:id=\"marker-gps-1\" tourml:usage=\"marker\"/>");

    /**
     * Native graphics mode makes view.draw produce real pixels, so the tile layer can be checked
     * for an opaque centre pixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tileMapShowsItsTilesAndMarkersAndAMarkerTapOpensItsStop() {
        // The location permission is granted before the menu is built, so the map can take the GPS
        // fix simulated below.
        shadowOf(AppFixture.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopMapFragment map = TourMenu.showTab(menu, 2);
        Loopers.waitFor("markers", () -> marker(map.getView(), "poi-slideshow") != null);
        View tiles = map.getView().findViewById(R.id.stop_map_tileview);
        // The test takes child 1 of the tile view as the tile layer. A centre pixel with alpha 255
        // means a tile has been drawn there.
        View tileLayer = ((ViewGroup) tiles).getChildAt(1);
        Loopers.waitFor("tiles", () -> Color.alpha(draw(tileLayer).getPixel(tileLayer.getWidth() / 2, tileLayer.getHeight() / 2)) == 255);

        // x/y in percent from the bottom-left corner; latitude/longitude through the map's bounds
        assertPlace(marker(map.getView(), "poi-audio"), 512 * 0.40, 512 * (1 - 0.45));
        // The positions are on the 512-pixel map. Y counts from the bottom edge, so 30 % up gives
        // 512 × (1 − 0.30) = 358.4. For poi-audio, 40 % across and 45 % up give 204.8 and 281.6.
        assertPlace(marker(map.getView(), "poi-video"), 512 * 0.65, 512 * (1 - 0.30));
        // poi-slideshow's marker-gps-1 sits at the map's centre latitude/longitude, so it maps to
        // the middle, 256, 256.
        assertPlace(marker(map.getView(), "poi-slideshow"), 256, 256);

        // the user's GPS fix: the user's dot at its place, with its accuracy circle (50 m) around it
        shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(45.8990, 6.1290, 50));
        // The fix is at the same point as marker-gps-1. The user's dot is therefore expected at
        // 256, 256, within one pixel.
        Loopers.waitFor("user", () -> user(tiles) != null);
        MarkerLayout.LayoutParams place = (MarkerLayout.LayoutParams) user(tiles).getLayoutParams();
        assertEquals(256, place.x, 1);
        assertEquals(256, place.y, 1);
        // The measured width being over one eighth of the density in dpi shows that the 50 m
        // accuracy circle was drawn around the dot.
        assertTrue(user(tiles).getMeasuredWidth() > menu.getResources().getDisplayMetrics().densityDpi / 8);

        marker(map.getView(), "poi-audio").performClick();
        assertStarted(StopAudioActivity.class, "poi-audio");
    }

    @Test
    public void mapboxTabShowsMarkersAndRouteAndCentresOnTheUser() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // Tab 5 is tab-mapbox, the first tab the server appends.
        StopMapBoxFragment fragment = TourMenu.showTab(menu, 5);
        MapView mapView = fragment.getView().findViewById(R.id.stop_mapbox_mapview);
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        // The map arrives through a callback, so the AtomicReference carries it out of the lambda.
        // The wait ends only once the GeoJSON route has been added as one polyline.
        mapView.getMapAsync(map::set);
        Loopers.waitFor("map", () -> map.get() != null && map.get().getPolylines().size() == 1);
        // Runs the main-looper tasks due in the next 333 ms before the markers and the camera are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(333));

        // The style URL is built from the stop's map_mapbox_ID, "garden".
        assertEquals("mapbox://styles/mapbox/garden", mapView.getStyleUrl());
        assertEquals(2, map.get().getMarkers().size());
        // Index 1 is marker-gps-2, the second AssetRef. A marker's title is its stop's id
        // ("poi-video"), not the asset's title property.
        com.mapbox.mapboxsdk.annotations.Marker video = map.get().getMarkers().get(1);
        assertEquals("poi-video", video.getTitle());
        assertEquals(new LatLng(45.9000, 6.1280), video.getPosition());
        assertEquals(new LatLng(45.8990, 6.1290), map.get().getPolylines().get(0).getPoints().get(1));
        // 45.8995 is the midpoint of the two markers' latitudes, 45.9000 and 45.8990.
        assertEquals(45.8995, map.get().getCameraPosition().target.getLatitude(), 1e-9);

        // the centre button: the camera goes to the user's location
        shadowOf(AppFixture.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted only here, so the camera position checked above was set
        // without a user location.
        shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(45.8992, 6.1294, 5));
        View centre = fragment.getView().findViewById(R.id.stop_mapbox_center_user_position);
        // The button is visible because the stop sets mapbox_display_center_position_button to
        // true.
        assertEquals(View.VISIBLE, centre.getVisibility());
        centre.performClick();
        // After the tap, the camera target is exactly the simulated fix.
        assertEquals(new LatLng(45.8992, 6.1294), map.get().getCameraPosition().target);

        map.get().clickMarker(video);
        assertStarted(StopVideoActivity.class, "poi-video");
    }

    /** A map whose folder has no ImageProperties.xml takes its size from its source's map_width and map_height. */
    @Test
    public void mapWithoutImagePropertiesTakesTheSizeOfItsSource() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // Tab 7 is the plain map: 300 × 200, with no ImageProperties.xml in its archive.
        StopMapFragment map = TourMenu.showTab(menu, 7);
        Loopers.waitFor("marker", () -> marker(map.getView(), "poi-card") != null);
        // With the size taken from map_width and map_height, 50 % across is 150. 50 % up from the
        // bottom is 200 − 100 = 100.
        assertPlace(marker(map.getView(), "poi-card"), 150, 100);
    }

    /** The Mapbox map's view gets its page's start, stop and destroy, as the SDK needs; the grey shape of played
     *  stops' markers leaves the marker shape of the resources as it is, for the map made again. */
    @Test
    public void mapboxMapFollowsItsPageAndLeavesTheMarkerShapeAsItIs() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        MapView mapView = TourMenu.<StopMapBoxFragment>showTab(menu, 5).getView().findViewById(R.id.stop_mapbox_mapview);
        assertTrue(mapView.isStarted());
        TourMenu.showTab(menu, 0);
        // Moving to tab 0 takes the Mapbox page down. Its MapView must be stopped and destroyed
        // along with it.
        assertTrue(!mapView.isStarted() && mapView.isDestroyed());

        // The drawable is read again from the resources. If the grey of played markers had been
        // set on the shape all loads share, this colour would not be 0xFF1E88E5.
        GradientDrawable shape = (GradientDrawable) menu.getResources().getDrawable(R.drawable.mapbox_marker);
        assertEquals(0xFF1E88E5, shape.getColor().getDefaultColor());
    }

    @Test
    public void mapListListsTheStopsOfTheZoneEnteredAndOpensTheOneTapped() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        MapListFragment fragment = TourMenu.showTab(menu, 6);
        // The zone trigger is sent only after the map list reports that it has loaded.
        Loopers.waitFor("map list", () -> fragment.isMapListLoaded);

        // the zone's trigger: the panel lists the room's stops, as its marker's tap does
        menu.createAndTriggerBle("ENTERING_AREA", "zone-3", "Room");
        Loopers.runFor(50);
        assertNull(AppFixture.nextStartedActivity());
        assertEquals("Room", ((TextView) fragment.getView().findViewById(R.id.list_header_text)).getText().toString());
        LinearLayout panel = fragment.getView().findViewById(R.id.viewpager);
        // The room stop's two connections give two rows: poi-audio first, then poi-slideshow.
        assertEquals(2, panel.getChildCount());

        panel.getChildAt(0).performClick();
        assertStarted(StopAudioActivity.class, "poi-audio");
    }

    /**
     * Builds a GPS-provider fix at the given place and accuracy, with the current time.
     */
    private static Location location(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static MarkerUserPosition user(View tiles) {
        // The test takes the tile view's last child as its marker layer. It returns null until the
        // user's dot has been added, so waitFor keeps polling.
        ViewGroup markers = (ViewGroup) ((ViewGroup) tiles).getChildAt(((ViewGroup) tiles).getChildCount() - 1);
        for (int i = 0; i < markers.getChildCount(); i++) {
            if (markers.getChildAt(i) instanceof MarkerUserPosition) {
                return (MarkerUserPosition) markers.getChildAt(i);
            }
        }
        return null;
    }

    private static Bitmap draw(View view) {
        // The bitmap uses the view's current size. Bitmap.createBitmap throws if the width or
        // height is still 0, so this is only called once the view is laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertPlace(Marker marker, double x, double y) {
        // One pixel of tolerance on each axis of positionXY.
        assertEquals(x, marker.positionXY.x, 1);
        assertEquals(y, marker.positionXY.y, 1);
    }

    private static void assertStarted(Class<?> activity, String stopId) {
        // Takes the next started intent. If nothing was started it is null, and the next line
        // fails.
        Intent started = AppFixture.nextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        assertEquals(stopId, started.getStringExtra("stop"));
    }

    /** The map marker of this stop in the view tree, or null. */
    public static Marker marker(View view, String stopId) {
        // A depth-first search in child order that returns the first match. Markers with no stop
        // are skipped.
        if (view instanceof Marker && ((Marker) view).stop != null && ((Marker) view).stop.getId().equals(stopId)) {
            return (Marker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Marker m = marker(((ViewGroup) view).getChildAt(i), stopId);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }
}
