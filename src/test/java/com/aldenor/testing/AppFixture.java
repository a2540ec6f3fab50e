package com.aldenor.testing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.text.TextUtils;

import com.aldenor.blesdk.client.APIClient;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.bluetooth.BleScanManager;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidcontroller.triggering.TriggerManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.presenters.TourPresenter;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the app in the state its start leaves it in (what BootActivity, LoadingActivity and LanguagesActivity
 * do, through the same controller calls), against the stand-in content server of a test, so that a test can
 * open a screen from its real starter without running the whole start each time.
 */
public final class AppFixture {

    private AppFixture() {
    }

    /**
     * Robolectric keeps static state between tests: the app's singletons (and Picasso's, made on the previous
     * test's Application) start empty again.
     */
    public static void reset() {
        for (Class<?> c : new Class<?>[]{TourMLManager.class, ThemeManager.class, TranslationManager.class,
                ServerManager.class, DownloadManager.class, TriggerManager.class, BleScanManager.class,
                BleTriggeringManager.class, APIClient.class}) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(c + " has no instance field", e);
            }
        }
        try {
            Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            picasso.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        OrpheoApplication.mStopIdsAlreadyPlayed.clear();
        OrpheoApplication.mStopsIntroductionAlreadyPlayed.clear();
    }

    public static OrpheoApplication app() {
        return (OrpheoApplication) RuntimeEnvironment.getApplication();
    }

    public static DataFilesPersistence persistence() {
        return new DataFilesPersistence(app());
    }

    /** The app forgets that it downloaded that file (a source record's name): the screens that need it download it. */
    public static void forget(String sourceId) {
        assertTrue(new File(AppFixture.app().getExternalFilesDir(null), "database/sources/" + sourceId).delete());
    }

    /** AsyncTasks started from now on wait; running the result runs them, on a thread of their own, to their end. */
    public static Runnable holdBackgroundTasks() {
        List<Runnable> held = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return () -> {
            ShadowPausedAsyncTask.overrideExecutor(null);
            Thread worker = new Thread(() -> held.forEach(Runnable::run));
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Loopers.runFor(100);
        };
    }

    /**
     * The app's start against this server: server URIs stored (as OrpheoApplication does with
     * default_server_uris), server checked, Application downloaded, saved and installed (current application,
     * theme, translations), its assets downloaded, the language chosen (as LanguagesActivity does).
     */
    public static Application start(ContentServerRule server, String lang) {
        reset();
        Context context = app();
        DataFilesPersistence persistence = persistence();
        persistence.saveServerURIs(new String[]{server.base()});
        Server s = new Server();
        s.setName("test");
        s.setUri(server.base());
        ServerManager.getInstance().addServer(s);
        final AtomicBoolean checked = new AtomicBoolean();
        ServerManager.getInstance().checkServers(context, new ServerHandler() {
            @Override
            public void onCheckedServers(Server server) {
                checked.set(true);
            }
        });
        Loopers.waitFor("server check", checked::get);

        final AtomicReference<Application> application = new AtomicReference<>();
        new TourMLDownload().downloadApplication(context, server.base() + "app/" + persistence.getApplicationId(),
                persistence, new DownloadHandler() {
                    @Override
                    public void onDownloadedApplication(Application a) {
                        application.set(a);
                    }
                });
        Loopers.waitFor("application", () -> application.get() != null);
        TourMLManager.getInstance().setCurrentApplication(application.get());
        ThemeManager.getInstance().init(application.get());
        TranslationManager.getInstance().init(application.get());
        downloadAll(application.get(), null);

        Language language = new Language();
        language.setLang(lang);
        app().setLanguage(language);
        app().updateLocaleLanguage(lang);
        return application.get();
    }

    /** Downloads a tour and its assets as a tour card does, and makes it the current tour. */
    public static Tour openTour(ContentServerRule server, String tourId) {
        final AtomicReference<Tour> tour = new AtomicReference<>();
        new TourMLDownload().downloadTour(app(), server.base() + "tours/" + tourId, persistence(), new DownloadHandler() {
            @Override
            public void onDownloadedTour(Tour t) {
                tour.set(t);
            }
        });
        Loopers.waitFor("tour " + tourId, () -> tour.get() != null);
        downloadAll(null, tour.get());
        TourMLManager.getInstance().setCurrentTour(tour.get());
        return tour.get();
    }

    private static void downloadAll(Application application, Tour tour) {
        final AtomicBoolean done = new AtomicBoolean();
        DownloadAssetHandler handler = new DownloadAssetHandler() {
            @Override
            public void onDownloadedAllAssets() {
                done.set(true);
            }

            @Override
            public void onFailureDownloadTask(String taskId, Throwable error) {
                throw new AssertionError("asset download failed", error);
            }
        };
        DownloadManager.getInstance().setDownloadProcess("Complete");
        if (application != null) {
            DownloadManager.getInstance().downloadApplicationAssets(app(), application, persistence(), handler);
        } else {
            DownloadManager.getInstance().downloadTourAssets(app(), tour, persistence(), handler);
        }
        Loopers.waitFor("assets", 30000, done::get);
        // the task posts its end; let it finish before the test goes on
        Loopers.waitFor("download task end", 30000, () -> DownloadManager.getInstance().getDownloadAssetsTask() == null
                || DownloadManager.getInstance().getDownloadAssetsTask().getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /**
     * The tour menu of this tour, opened as a tour card's play button opens it: TourPresenter.startTourDirectly
     * from the screen that shows the card.
     */
    public static ActivityController<MenuActivity> openMenu(Tour tour) {
        new TourPresenter().startTourDirectly(Robolectric.setupActivity(Activity.class), tour);
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, nextStartedActivity()).setup();
        Loopers.runFor(100);
        return menu;
    }

    /** A TourML property, parsed as the tour is (simple-xml), for a test to add to a stop, a block or a tour. */
    public static Property property(String name, String value) {
        try {
            return new Persister().read(Property.class, "<tourml:Property xmlns:tourml=\"http://tapintomuseums.org/TourML\""
                    + " tourml:name=\"" + name + "\">" + TextUtils.htmlEncode(value) + "</tourml:Property>");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A device with a back camera, camera allowed: the QR reader library's view runs on Robolectric's camera. */
    public static void backCamera() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Creates, starts and resumes the activity of this intent, as the system does. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        Loopers.runFor(100);
        return controller.get();
    }

    /** Launches the activity that the app started last (fails if none). */
    @SuppressWarnings("unchecked")
    public static Activity launchNext() {
        Intent next = nextStartedActivity();
        if (next == null) {
            throw new AssertionError("the app started no activity");
        }
        try {
            return launch((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent of the activity the app started last, or null; the next call gives the one before. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
