/*
 * Tests the tour menu's GPS triggering by feeding fixes through the shadow LocationManager, one
 * simulated second apart, and then checking the trigger popup or the stop activity the menu
 * starts. tour() starts the app, grants fine location and opens the demo tour, and it runs before
 * any menu opens. Resource overrides are put per test, some of them mid-test, to change behaviour
 * between two triggers. The last test pins the distance scale used in the traces: at this latitude
 * 0.001 degree is 111.2 m north-south and 77.4 m east-west.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopProps;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidutils.GPS;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.aldenor.testing.ResourceOverrides;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.aldenor.testing.AppFixture.openMenu;
import static com.aldenor.orpheodroidui.menu.trigger.MenuFixture.popupMessage;
import static com.aldenor.orpheodroidui.menu.trigger.MenuFixture.startedStopId;
import static com.aldenor.orpheodroidui.menu.trigger.MenuFixture.tourProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * D1: GPS triggering in the tour menu. Sample tour: poi-audio (101) at 45.8990/6.1290 and poi-video (102) at
 * 45.9000/6.1280, both with inner radius 10 m and outer radius 25 m.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GpsTriggeringTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule();

    /**
     * Latitude, then longitude. The two stops are 0.001 degree apart each way, about 135 m (the
     * square root of 111.2² + 77.4²), so each one lies well beyond the other's 25 m outer radius.
     */
    private static final double[] AUDIO = {45.8990, 6.1290};
    private static final double[] VIDEO = {45.9000, 6.1280};

    private static Tour tour() {
        AppFixture.start(SERVER, "en");
        shadowOf(AppFixture.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return AppFixture.openTour(SERVER, "demo-en");
    }

    /** A GPS fix here, a second after the one before (the menu asks for one a second at most). */
    private static void at(double... position) {
        // Idles the clock first so that consecutive calls never land within the same second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(position[0]);
        location.setLongitude(position[1]);
        // Stamped with the current elapsed realtime, so the fix's time matches the clock just
        // advanced.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) AppFixture.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Lets the menu handle the fix before the caller asserts.
        Loopers.runFor(50);
    }

    /** The visitor comes back to the menu from the stop that opened. */
    private static void backFromStop(ActivityController<MenuActivity> menu) {
        menu.pause().resume();
    }

    @Test
    public void aStopTriggersInsideItsInnerRadiusAndIsReArmedBeyondItsOuterRadius() {
        ActivityController<MenuActivity> menu = openMenu(tour());

        at(AUDIO);
        // At 0 m, inside the inner radius, the popup shows the keycode and the title.
        assertEquals("101 - Audio stop", popupMessage());
        // Pressing OK on the popup is what starts the stop.
        MenuFixture.clickPopup(R.id.popup_ok);
        assertEquals("poi-audio", startedStopId(StopAudioActivity.class));
        backFromStop(menu);

        // 0.0001 degree north is 11.1 m: more than the 10 m inner radius and less than the 25 m
        // outer one, so the stop stays disarmed.
        at(45.8991, 6.1290); // 11 m away: between the radii
        at(AUDIO);
        // Still disarmed, so there is no popup even at the stop itself.
        assertNull("fired again before leaving the outer radius", popupMessage());

        // 0.0003 degree is 33.4 m, past the 25 m outer radius, which re-arms the stop.
        at(45.8993, 6.1290); // 33 m away: beyond the outer radius
        // Turned off only now, so the next trigger starts the stop without a popup.
        resources.put(R.bool.trigger_display_popup, false);
        at(AUDIO);
        assertEquals("poi-audio", startedStopId(StopAudioActivity.class));
    }

    @Test
    public void locationOffOffersTheLocationSettingsAndTriggersOnceItIsOn() {
        Tour tour = tour();
        LocationManager locations = (LocationManager) AppFixture.app().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is off before the menu opens, so the menu offers the location settings
        // as it opens.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openMenu(tour);

        assertEquals("Location is off. Turn it on now?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_message)).getText().toString());
        MenuFixture.clickPopup(R.id.popup_ok);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, AppFixture.nextStartedActivity().getAction());

        // Once the provider is on, a fix at the stop triggers it without the menu being reopened.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        at(AUDIO);
        assertEquals("101 - Audio stop", popupMessage());
    }

    @Test
    public void theGpxSimulationWalksThroughTheStops() {
        // Positions then come from the R.raw.gps_simulation track; this test feeds no fix by hand.
        resources.put(R.bool.gps_force_use_fake_location_raw_gps, true);
        ActivityController<MenuActivity> menu = openMenu(tour());

        // R.raw.gps_simulation: its first waypoint, 3 s after the start, is at the audio stop
        Loopers.waitFor("the first waypoint", 10000, () -> popupMessage() != null);
        assertEquals("101 - Audio stop", popupMessage());
        menu.destroy();
    }

    @Test
    public void chainingByKeycodeAndTriggerOnlyOnce() {
        resources.put(R.bool.trigger_display_popup, false);
        Tour tour = tour();
        // Set after the tour is opened and before the menu, turning on keycode chaining for the
        // first menu.
        ThemeManager.getInstance().addProperty("theme_gps_chaining_triggering_by_keycode", "true");

        // the first stop may be any; then only the next keycode: 101 does not follow 102
        ActivityController<MenuActivity> menu = openMenu(tour);
        // No stop has played yet, so 102 may open first.
        at(VIDEO);
        assertEquals("poi-video", startedStopId(StopVideoActivity.class));
        backFromStop(menu);
        // The audio stop is about 135 m from the video stop and inside its own inner radius, so
        // only chaining holds it back.
        at(AUDIO);
        assertNull("101 opened after 102", AppFixture.nextStartedActivity());
        // Destroyed so that the next menu is built with the tour properties added below.
        menu.destroy();

        // unless the tour's chaining map lets it; and with trigger-only-once, a stop opens once
        tourProperty(tour, "tour_gps_chaining_override_default_chaining", "102:101,104\n103:104");
        tourProperty(tour, "tour_trigger_only_once", "true");
        menu = openMenu(tour);
        at(VIDEO);
        assertEquals("poi-video", startedStopId(StopVideoActivity.class));
        backFromStop(menu);
        at(AUDIO);
        assertEquals("poi-audio", startedStopId(StopAudioActivity.class));
        backFromStop(menu);
        // Each 135 m move re-arms the stop left behind, so only trigger-only-once keeps both stops
        // shut.
        at(VIDEO);
        at(AUDIO);
        assertNull("a stop opened twice", AppFixture.nextStartedActivity());
    }

    /** A stop's own triggering sound (poi_triggering_audio) plays when it triggers; its player is released once
     *  the sound has played. */
    @Test
    public void theTriggeringSoundOfAStopIsReleasedOnceItHasPlayed() {
        resources.put(R.bool.trigger_display_popup, false);
        Tour tour = tour();
        // A poi_triggering_audio asset whose source is a WAV file on the test server, added to the
        // opened tour's assets.
        tour.getAssetList().add(StopProps.parse(Asset.class, "<tourml:Asset" + StopProps.NS + "tourml:id=\"sound\" tourml:type=\"poi_triggering_audio\">"
                + "<tourml:Source tourml:uri=\"" + SERVER.base() + "media/audio-1.wav\" tourml:format=\"audio/wav\" tourml:filesize=\"8044\"/></tourml:Asset>"));
        // Links poi-audio to that asset in the poi_triggering_audio role.
        StopProps.ref("poi-audio", "sound", "poi_triggering_audio");
        ActivityController<MenuActivity> menu = openMenu(tour);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Set after the menu opens, so only the players created by the trigger are collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        at(AUDIO);
        // Exactly one player was created, for the triggering sound, and it is playing.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Three simulated seconds let the sound end; END is the shadow player's state after
        // release().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        menu.destroy();
    }

    @Test
    public void gps2mGivesTheDistanceInMetres() {
        // 0.001 degree of latitude is 111.2 m; of longitude, 111.2 m times cos(latitude)
        assertEquals(111.2, GPS.gps2m(45.8990, 6.1290, 45.9000, 6.1290), 0.1);
        // cos(45.899°) is about 0.696, and 111.2 × 0.696 gives 77.4 m for 0.001 degree of
        // longitude.
        assertEquals(77.4, GPS.gps2m(45.8990, 6.1290, 45.8990, 6.1300), 0.1);
    }
}
