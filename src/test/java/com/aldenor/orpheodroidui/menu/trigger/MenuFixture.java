package com.aldenor.orpheodroidui.menu.trigger;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.Loopers;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

/** The tour menu of a tour, opened as the tours list opens it, and what the triggering shows over it. */
final class MenuFixture {

    private MenuFixture() {
    }

    /** Adds a property to the tour's metadata, as if its TourML had it. */
    static void tourProperty(Tour tour, String name, String value) {
        tour.getTourMetaData().getPropertySet().getList().add(AppFixture.property(name, value));
    }

    /** The stop activity the app starts (waiting for it a while), checking its class. */
    static Intent startedStop(Class<?> activity) {
        AtomicReference<Intent> started = new AtomicReference<>();
        Loopers.waitFor("a stop opened", 10000, () -> {
            started.set(AppFixture.nextStartedActivity());
            return started.get() != null;
        });
        assertEquals(activity.getName(), started.get().getComponent().getClassName());
        return started.get();
    }

    /** The stop id of the stop activity the app starts. */
    static String startedStopId(Class<?> activity) {
        return startedStop(activity).getStringExtra("stop");
    }

    /** The message of the trigger popup showing now, or null. */
    static String popupMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof TriggerPopup) || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.popup_message)).getText().toString();
    }

    static void clickPopup(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        Loopers.runFor(50);
    }
}
