package com.aldenor.orpheodroidui.stop;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertTrue;

/** Opens a stop of the sample tour as the visitor does: the app's start, the tour started, its menu, the stop. */
public final class TourMenuStops {

    private TourMenuStops() {
    }

    /** The app's start (English), the demo tour opened from its card, the tour menu it starts. */
    public static MenuActivity tourMenu(ContentServerRule server) {
        AppFixture.start(server, "en");
        MenuActivity menu = AppFixture.openMenu(AppFixture.openTour(server, "demo-en")).get();
        // what the menu started besides (its permission requests) is not the tests' business
        while (AppFixture.nextStartedActivity() != null) {
            // drop it
        }
        return menu;
    }

    /** MenuActivity.openStop (StopIntentFactory), then the stop screen it started. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(MenuActivity menu, String stopId) {
        assertTrue("openStop " + stopId, menu.openStop(stopId));
        return (T) AppFixture.launchNext();
    }

    /** The intent MenuActivity.openStop started for the stop. */
    public static Intent startedIntent(MenuActivity menu, String stopId) {
        assertTrue("openStop " + stopId, menu.openStop(stopId));
        return AppFixture.nextStartedActivity();
    }

    /** The stop screen MenuActivity.openStop started, recreated as by a rotation: how many views its frame holds. */
    public static int frameChildrenAfterARotation(MenuActivity menu, Class<? extends Activity> screen, String stopId, int frameId) {
        ActivityController<? extends Activity> stop = Robolectric.buildActivity(screen, startedIntent(menu, stopId)).setup();
        stop.recreate();
        return ((ViewGroup) stop.get().findViewById(frameId)).getChildCount();
    }

    /** The broadcast that closes the open stop screens (StopNextActivity's home button, MenuActivity). */
    public static void sendStopFinish() {
        AppFixture.app().sendBroadcast(new Intent(StopActivity.BROADCAST_ACTION_STOP)
                .putExtra(StopActivity.BROADCAST_ACTION_STOP_FINISH, true));
        Loopers.runFor(50);
    }
}
