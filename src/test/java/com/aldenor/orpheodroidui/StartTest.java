/*
 * Runs the app's start path end to end against local content servers: BootActivity from the
 * launcher or after a QR scan, LoadingActivity downloading or reusing the Application, and the
 * next screen. Each test begins from AppFixture.reset and reads the stored ids and server URIs
 * from the files persistence. Tests control the outcome by choosing which server URIs are stored
 * before LoadingActivity starts: a working server, a modified server with a preloaded tour and an
 * animation, or a port where nothing answers. Most activity changes run on worker threads, so the
 * tests poll with Loopers.waitFor until an intent or a dialog appears.
 */
package com.aldenor.orpheodroidui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.loading.LoadingActivity;
import com.aldenor.orpheodroidui.loading.LottieActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.aldenor.testing.ResourceOverrides;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A1-A4: the app's start from the manifest's launcher, the configuration QR code, loading (theme, translations,
 * assets, preloaded tours, the theme's animation), online and offline.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    /** A Lottie animation of 15 frames at 30 fps, as a theme gives it. */
    private static final String LOTTIE = "{\"v\":\"5.1.0\",\"fr\":30,\"ip\":0,\"op\":15,\"w\":10,\"h\":10,\"layers\":[]}";

    /** The sample data with a preloaded tour (demo-en) and a theme loading animation. */
    @ClassRule
    public static final ContentServerRule PRELOADED_ANIMATED = new ContentServerRule("app/demo-app.xml", xml -> xml
            .replaceFirst("tourml:preloaded=\"false\"", "tourml:preloaded=\"true\"")
            .replaceFirst("<tourml:PropertySet>", "<tourml:PropertySet><tourml:Property tourml:name="
                    + "\"theme_loading_animation\">" + LOTTIE + "</tourml:Property>"));

    /** A port where nothing answers. */
    private static final String NO_SERVER = "http://127.0.0.1:9/";

    /**
     * Lets a test replace a resource value, as the local-server test does with server_uri_local.
     */
    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule();

    private DataFilesPersistence persistence;

    @Before
    public void setUp() {
        // Reset runs before persistence is fetched, so every test starts from a known state of
        // stored ids and URIs.
        AppFixture.reset();
        persistence = AppFixture.persistence();
    }

    @Test
    public void theLauncherLoadsTheApplicationWithItsThemeAndAssetsThenOpensTheLanguages() {
        // A1: OrpheoApplication stored the resources' application id and server URIs
        assertEquals("demo-app", persistence.getApplicationId());
        assertArrayEquals(AppFixture.app().getResources().getStringArray(R.array.default_server_uris),
                persistence.getServerURIs());
        // The defaults from the resources are replaced by the test server, so loading reaches
        // local data and nothing outside.
        persistence.saveServerURIs(new String[]{SERVER.base()});

        // The launcher intent is resolved from the manifest, which checks that BootActivity is the
        // declared entry point.
        Intent launcher = AppFixture.app().getPackageManager().getLaunchIntentForPackage(AppFixture.app().getPackageName());
        assertEquals(BootActivity.class.getName(), launcher.getComponent().getClassName());
        BootActivity boot = AppFixture.launch(BootActivity.class, launcher);
        assertTrue(boot.isFinishing());
        LoadingActivity loading = (LoadingActivity) AppFixture.launchNext();
        Intent next = waitForNextActivity();

        assertEquals(LanguagesActivity.class.getName(), next.getComponent().getClassName());
        // the loading screen starts the next one, then finishes, on a worker thread
        Loopers.waitFor("loading finished", loading::isFinishing);
        assertTrue(persistence.isApplicationSaved("demo-app"));
        Application application = TourMLManager.getInstance().getCurrentApplication();
        assertEquals("demo-app", application.getId());
        // Every asset listed by the Application must have all of its sources stored after loading.
        for (Asset asset : application.getAssetList()) {
            assertTrue(asset.getId(), persistence.areSourcesSaved(asset));
        }
        // A3: theme and translations of the downloaded Application
        assertEquals(-15064194, (int) ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color"));
        assertTrue(ThemeManager.getInstance().getAssetUri("theme_language_bg_image").endsWith("media/theme-language-bg.png"));
        assertEquals("Demo guide", TranslationManager.getInstance().getTranslation(AppFixture.app(), "en", "app_name_title_bar"));
        assertEquals("Guide démo", TranslationManager.getInstance().getTranslation(AppFixture.app(), "fr", "app_name_title_bar"));
        AudioManager audio = (AudioManager) AppFixture.app().getSystemService(android.content.Context.AUDIO_SERVICE);
        // Loading sets media volume to 80% of the maximum with integer division; for example, a
        // maximum of 15 gives 80 * 15 / 100 = 12.
        assertEquals(80 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aScannedConfigurationIsStoredAndTheLoadingUsesIt() {
        BootActivity boot = scanner();

        // The configuration is a JSON object with the publication, project and server; the
        // detected points are irrelevant, so an empty array is passed.
        boot.onQRCodeRead("{\"publicationUUID\":\"pub-7\",\"projectUUID\":\"demo-app\",\"serverURI\":\""
                + SERVER.base() + "\"}", new PointF[0]);

        assertEquals("pub-7", persistence.getVersionId());
        assertEquals("demo-app", persistence.getApplicationId());
        String[] uris = persistence.getServerURIs();
        // Only the last element is checked: the scanned server is expected at the end of the
        // stored list.
        assertEquals(SERVER.base(), uris[uris.length - 1]);
        assertTrue(boot.isFinishing());
        // the scanned server is checked first and serves the Application of the scanned version
        AppFixture.launchNext();
        assertEquals(LanguagesActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
        // The request log is the failure message, so a missing versioned request shows what was
        // actually requested.
        assertTrue(SERVER.server().getRequests().toString(),
                SERVER.server().getRequests().contains("GET /app/demo-app?versionID=pub-7"));
    }

    @Test
    public void aCodeThatIsNotJsonChangesNothingAndTheScanGoesOn() {
        // Taken before the scan so that the list can be compared after a code that is not a
        // configuration.
        String[] uris = persistence.getServerURIs();
        BootActivity boot = scanner();

        boot.onQRCodeRead("https://example.org/not-a-configuration", new PointF[0]);

        assertEquals("demo-app", persistence.getApplicationId());
        assertArrayEquals(uris, persistence.getServerURIs());
        assertNull(AppFixture.nextStartedActivity());
        assertFalse(boot.isFinishing());
    }

    @Test
    public void withoutStoredServersTheLocalServerServesTheApplication() {
        // An empty server list makes the start fall back to the local server resource, which
        // points to the test server.
        persistence.saveServerURIs(new String[0]);
        ResourceOverrides.set(R.string.server_uri_local, SERVER.base());
        // the start asks for the camera, to scan a configuration code
        BootActivity boot = AppFixture.launch(BootActivity.class, new Intent(AppFixture.app(), BootActivity.class));
        assertFalse(boot.isFinishing());
        assertEquals(Manifest.permission.CAMERA, shadowOf(boot).getLastRequestedPermission().requestedPermissions[0]);
        // Removes the permission request from the started-intent queue, so the next poll finds the
        // activity started by loading.
        AppFixture.nextStartedActivity(); // the permission request

        AppFixture.launch(LoadingActivity.class, new Intent(AppFixture.app(), LoadingActivity.class));

        assertEquals(LanguagesActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
        assertEquals("demo-app", TourMLManager.getInstance().getCurrentApplication().getId());
    }

    @Test
    public void withoutServerTheSavedApplicationIsUsed() {
        // The Application is downloaded and saved first; after the reset, only an unreachable
        // server is stored, so loading can succeed only from what persistence kept.
        AppFixture.start(SERVER, "en");
        AppFixture.reset();
        persistence.saveServerURIs(new String[]{NO_SERVER});

        AppFixture.launch(LoadingActivity.class, new Intent(AppFixture.app(), LoadingActivity.class));

        assertEquals(LanguagesActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
        assertEquals("demo-app", TourMLManager.getInstance().getCurrentApplication().getId());
        assertEquals("Demo guide", TranslationManager.getInstance().getTranslation(AppFixture.app(), "en", "app_name_title_bar"));
    }

    @Test
    public void withoutServerAndNothingSavedAnErrorPopupLeadsOn() {
        // Neither a server nor a saved Application is available here, so loading has nothing to
        // fall back on.
        persistence.saveServerURIs(new String[]{NO_SERVER});

        AppFixture.launch(LoadingActivity.class, new Intent(AppFixture.app(), LoadingActivity.class));
        // The popup comes from a worker thread, so its appearance is polled.
        Loopers.waitFor("error popup", () -> ShadowDialog.getLatestDialog() != null);

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof Popup);
        assertEquals(AppFixture.app().getString(R.string.loading_download_app_failed),
                ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        // Nothing starts while the popup is open; the OK tap is what continues to the languages
        // screen, with no current Application.
        assertNull(AppFixture.nextStartedActivity());
        popup.findViewById(R.id.popup_ok).performClick();
        assertEquals(LanguagesActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
        assertNull(TourMLManager.getInstance().getCurrentApplication());
    }

    @Test
    public void aPreloadedTourIsSavedThenTheThemeAnimationPlaysBeforeTheLanguages() {
        // This server serves the variant with a preloaded demo-en and the theme animation.
        persistence.saveServerURIs(new String[]{PRELOADED_ANIMATED.base()});

        AppFixture.launch(LoadingActivity.class, new Intent(AppFixture.app(), LoadingActivity.class));
        Intent lottie = waitForNextActivity();

        assertEquals(LottieActivity.class.getName(), lottie.getComponent().getClassName());
        // The animation JSON from the theme property reaches LottieActivity unchanged in the
        // LOTTIE_JSON extra.
        assertEquals(LOTTIE, lottie.getStringExtra("LOTTIE_JSON"));
        assertTrue(persistence.isTourSaved("demo-en"));
        assertFalse(persistence.isTourSaved("demo-fr"));
        LottieActivity animation = AppFixture.launch(LottieActivity.class, lottie);
        // the animation (0.5 s) plays on the looper's clock, then the languages open
        final Intent[] next = new Intent[1];
        Loopers.waitFor("animation end", () -> {
            // Each poll moves the main looper's clock on by 50 ms, so the 0.5 s animation ends
            // after about ten polls and LottieActivity starts the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return (next[0] = AppFixture.nextStartedActivity()) != null;
        });
        assertEquals(LanguagesActivity.class.getName(), next[0].getComponent().getClassName());
        assertNotNull(((LottieAnimationView) animation.findViewById(R.id.lottie_view)).getComposition());
    }

    @Test
    public void aLoadingResumedAfterItsPreloadedToursGoesOnAgain() {
        persistence.saveServerURIs(new String[]{PRELOADED_ANIMATED.base()});
        // setup() takes the activity through create, start and resume, which starts the first
        // load.
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class,
                new Intent(AppFixture.app(), LoadingActivity.class)).setup();
        assertEquals(LottieActivity.class.getName(), waitForNextActivity().getComponent().getClassName());

        // e.g. back from the Bluetooth settings: the load runs again
        loading.pause().resume();
        assertEquals(LottieActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
    }

    @Test
    public void aPopupShownAgainWithATitleShowsIt() {
        Popup popup = new Popup(Robolectric.setupActivity(Activity.class));
        // First shown without a title, then shown again with one; the title and its line must
        // become visible on the second show.
        popup.show(null, "first", null);
        popup.dismiss();
        popup.show("Title", "second", null);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_title).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_title_line).getVisibility());
    }

    /**
     * BootActivity as the scan icon opens it (FORCE_SHOW_QRCODE) on a device with a back camera, camera
     * allowed: the QR reader library's view runs on Robolectric's camera.
     */
    private static BootActivity scanner() {
        // A back camera is set up before launch so that the reader view can open Robolectric's
        // camera.
        AppFixture.backCamera();
        BootActivity boot = AppFixture.launch(BootActivity.class,
                new Intent(AppFixture.app(), BootActivity.class).putExtra("FORCE_SHOW_QRCODE", true));
        QRCodeReaderView reader = boot.findViewById(R.id.qrcode_qrdecoderview);
        assertNotNull(reader);
        // No activity starts while the scanner is open, so the queue is empty before onQRCodeRead
        // is called.
        assertNull(AppFixture.nextStartedActivity());
        return boot;
    }

    private static Intent waitForNextActivity() {
        final Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda; polling lasts up to 30 s,
        // since loading runs on worker threads.
        Loopers.waitFor("next activity", 30000, () -> (next[0] = AppFixture.nextStartedActivity()) != null);
        return next[0];
    }
}
