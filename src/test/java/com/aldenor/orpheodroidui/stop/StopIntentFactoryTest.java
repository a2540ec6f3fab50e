/*
 * Opens the sample tour, then calls StopIntentFactory.createStopActivityIntent from a bare
 * activity for every stop of the tour and for stops built from TourML pieces. The first test
 * checks the view-to-screen table, the "stop" extra, that each screen resolves in the manifest,
 * and the alarm's flags. The second overrides the custom view resource arrays and builds stops
 * through StopProps.parse. It covers custom class lookup, view names in any case, unknown views,
 * external browser URLs and the custom_poi_uuid redirects. caller() must run first in each test,
 * since it starts the app and opens the tour the stops are read from.
 */
package com.aldenor.orpheodroidui.stop;

import android.app.Activity;
import android.content.Intent;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.ar.StopARActivity;
import com.aldenor.orpheodroidui.stop.card.StopCardActivity;
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.MatchingActivity;
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesActivity;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.interactive.StopInteractiveActivity;
import com.aldenor.orpheodroidui.stop.keyboard.StopKeyboardActivity;
import com.aldenor.orpheodroidui.stop.krpano.StopKRPANOActivity;
import com.aldenor.orpheodroidui.stop.m360.Stop360Activity;
import com.aldenor.orpheodroidui.stop.next.StopNextActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidui.stop.poilist.StopPoiListActivity;
import com.aldenor.orpheodroidui.stop.poimap.StopPoiMapActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzImagesActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzPuzzleActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzTextsActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.orpheodroidui.stop.unity.StopUnityActivity;
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;
import com.aldenor.orpheodroidui.usermanual.UserManualActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.ResourceOverrides;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** E1: StopIntentFactory maps each stop view of the sample tour to its screen, custom views first. */
@RunWith(RobolectricTestRunner.class)
public class StopIntentFactoryTest {

    /**
     * Carries the custom_stop_view_names and custom_stop_activity_classes arrays that the second
     * test sets.
     */
    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule();

    /**
     * Shared by both tests; each starts the app again through caller().
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    /** The sample tour opened after the app's start, and a screen to call the factory from. */
    private static Activity caller() {
        AppFixture.start(SERVER, "en");
        AppFixture.openTour(SERVER, "demo-en");
        // A plain activity is enough to build intents from; the languages redirect also finishes
        // this one.
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    @Test
    public void everyStopViewOfTheSampleTourOpensItsScreenWithTheStopId() {
        // Expected screen for each view name; a view missing from this table must give a null
        // intent.
        Map<String, Class<?>> screens = new HashMap<>();
        screens.put("List", StopPoiListActivity.class);
        screens.put("Poi List", StopPoiListActivity.class);
        screens.put("Poi MAP", StopPoiMapActivity.class);
        screens.put("Poi Interactive", StopInteractiveActivity.class);
        screens.put("Poi AUDIO", StopAudioActivity.class);
        screens.put("Poi CARD", StopCardActivity.class);
        screens.put("Poi SLIDESHOW", StopSlideShowActivity.class);
        screens.put("Poi VIDEO", StopVideoActivity.class);
        screens.put("Poi AR", StopARActivity.class);
        screens.put("Poi KRPANO", StopKRPANOActivity.class);
        screens.put("Poi 360", Stop360Activity.class);
        screens.put("Poi VIDEO 360", StopVideo360Activity.class);
        screens.put("Poi HTML", StopHTMLActivity.class);
        screens.put("Poi URL", StopHTMLActivity.class);
        screens.put("Poi QUIZZ (Texts)", StopQuizzTextsActivity.class);
        screens.put("Poi QUIZZ (Images)", StopQuizzImagesActivity.class);
        screens.put("Poi QUIZZ (Matching)", MatchingActivity.class);
        screens.put("Poi QUIZZ (Puzzle)", StopQuizzPuzzleActivity.class);
        screens.put("poi flip images", StopFlipImagesActivity.class);
        screens.put("Poi YOUTUBE", StopYoutubeActivity.class);
        screens.put("Poi ALARM", AlarmActivity.class);
        screens.put("Poi NEXT", StopNextActivity.class);
        screens.put("Poi KEYBOARD", StopKeyboardActivity.class); // shipped custom_stop_view_names
        Activity caller = caller();

        int opened = 0;
        for (Stop stop : TourMLManager.getInstance().getCurrentTour().getStopList()) {
            Intent intent = StopIntentFactory.createStopActivityIntent(caller, stop);
            Class<?> screen = screens.get(stop.getView());
            if (screen == null) { // root, tabs and tab contents belong to the tour menu
                assertNull(stop.getId(), intent);
                continue;
            }
            // The intent names the screen's class and carries the stop id in the "stop" extra.
            assertEquals(stop.getId(), screen.getName(), intent.getComponent().getClassName());
            assertEquals(stop.getId(), intent.getStringExtra("stop"));
            // resolveActivity returns null for an activity the manifest does not declare, so a
            // missing entry fails here rather than when the stop is opened.
            assertNotNull("declared in the manifest: " + screen, caller.getPackageManager().resolveActivity(intent, 0));
            opened++;
        }
        // At least 23 stops, the number of entries in the table, must have matched a screen, so
        // the loop cannot pass by skipping most of them.
        assertTrue(opened >= 23);
        // the alarm comes to the front over any screen
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                StopIntentFactory.createStopActivityIntent(caller, StopProps.stop("poi-alarm")).getFlags());
    }

    @Test
    public void customViewsComeFirstThenTheViewNamesInAnyCaseAndTheCustomStops() {
        Activity caller = caller();
        // a name whose class cannot be loaded is skipped; a loadable one overrides the built-in view
        // a build whose res/values gives custom_stop_view_names and custom_stop_activity_classes
        ResourceOverrides.set(R.array.custom_stop_view_names, new String[]{"Poi AUDIO", "Poi VIDEO"});
        ResourceOverrides.set(R.array.custom_stop_activity_classes,
                new String[]{"com.example.NoSuchStopActivity", StopHTMLActivity.class.getName()});
        // The "Poi AUDIO" entry points to a class that cannot be loaded, so the built-in audio
        // screen stays.
        assertEquals(StopAudioActivity.class.getName(), open(caller, "poi-audio").getComponent().getClassName());
        // "Poi VIDEO" is paired with a class that loads, the HTML screen, which replaces the video
        // screen.
        Intent custom = open(caller, "poi-video");
        assertEquals(StopHTMLActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals("poi-video", custom.getStringExtra("stop"));

        // "poi SlideShow" differs in case from "Poi SLIDESHOW" and still maps to the slideshow
        // screen.
        assertEquals(StopSlideShowActivity.class.getName(),
                StopIntentFactory.createStopActivityIntent(caller, stop("poi SlideShow", "")).getComponent().getClassName());
        // A view name that is neither built-in nor custom gives null.
        assertNull(StopIntentFactory.createStopActivityIntent(caller, stop("Poi HOLOGRAM", "")));

        // external browser: url_android before url, no stop screen
        Intent browser = StopIntentFactory.createStopActivityIntent(caller, stop("Poi URL",
                prop("url_open_external_browser", "true") + prop("url", "http://a.example/") + prop("url_android", "http://b.example/")));
        // The intent has ACTION_VIEW and no component, so the system chooses the browser.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // url_android wins even though url comes before it in the property set.
        assertEquals("http://b.example/", browser.getDataString());
        assertNull(browser.getComponent());

        // poi custom: the first custom_poi_uuid it knows decides
        Intent manual = StopIntentFactory.createStopActivityIntent(caller, stop("poi custom",
                prop("custom_poi_uuid", "other") + prop("custom_poi_uuid", "poi_redirect_user_manual") + prop("custom_poi_uuid", "123456789")));
        // "other" is not known and is skipped; poi_redirect_user_manual is known and decides,
        // though 123456789 comes after it.
        assertEquals(UserManualActivity.class.getName(), manual.getComponent().getClassName());
        Intent unity = StopIntentFactory.createStopActivityIntent(caller, stop("poi custom", prop("custom_poi_uuid", "123456789")));
        assertEquals(StopUnityActivity.class.getName(), unity.getComponent().getClassName());
        // poi_name is the stop's title, which stop() always sets to "Custom".
        assertEquals("Custom", unity.getStringExtra("poi_name"));
        // With only an unknown uuid there is no screen, and the caller is left running.
        assertNull(StopIntentFactory.createStopActivityIntent(caller, stop("poi custom", prop("custom_poi_uuid", "other"))));
        assertFalse(caller.isFinishing());
        Intent languages = StopIntentFactory.createStopActivityIntent(caller, stop("poi custom", prop("custom_poi_uuid", "poi_redirect_languages")));
        assertEquals(LanguagesActivity.class.getName(), languages.getComponent().getClassName());
        assertTrue(languages.getBooleanExtra("languages_force_display", false));
        // The languages redirect finishes the caller as it builds the intent, so this case must
        // stay last in the test.
        assertTrue(caller.isFinishing());
    }

    private static Intent open(Activity caller, String stopId) {
        // A real stop of the current tour, looked up by id.
        return StopIntentFactory.createStopActivityIntent(caller, StopProps.stop(stopId));
    }

    private static String prop(String name, String value) {
        // Returns a Property element with no namespace declaration, valid only inside a root
        // element that declares NS, as stop() provides.
        return "<tourml:Property tourml:name=\"" + name + "\">" + value + "</tourml:Property>";
    }

    private static Stop stop(String view, String properties) {
        // Every stop built here has id "custom" and title "Custom", with the given view and
        // properties.
        return StopProps.parse(Stop.class, "<tourml:Stop" + StopProps.NS + "tourml:id=\"custom\" tourml:view=\"" + view
                + "\"><tourml:Title>Custom</tourml:Title><tourml:PropertySet>" + properties + "</tourml:PropertySet></tourml:Stop>");
    }
}
