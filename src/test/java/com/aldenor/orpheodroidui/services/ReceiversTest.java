/*
 * Sends system broadcasts to the app under Robolectric and checks which activity the manifest's
 * receivers start. One test sets R.bool.neo to true through the resources rule; the other leaves
 * it as built. broadcast sends the action, moves the main looper one second on, and takes the next
 * started activity.
 */
package com.aldenor.orpheodroidui.services;

import android.content.Intent;
import android.os.Looper;

import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.R;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ResourceOverrides;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A9: the manifest's receivers restart BootActivity on a visioguide device (R.bool.neo), and do nothing on a phone. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Carries the overrides that ResourceOverrides.set makes in a test.
     */
    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule();

    @Test
    public void onAVisioguideBootAndChargerRestartTheBootScreen() {
        // The receivers act only with this flag on; the phone test never sets it.
        ResourceOverrides.set(R.bool.neo, true);

        Intent boot = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BootActivity.class.getName(), boot.getComponent().getClassName());
        // A receiver starts the screen from outside an activity, and Android requires NEW_TASK for
        // that.
        assertTrue((boot.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Intent plugged = broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(BootActivity.class.getName(), plugged.getComponent().getClassName());
        assertTrue((plugged.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Plugging in clears the task and asks the boot screen for its lock screen through
        // LOCK_SCREEN.
        assertTrue(plugged.getBooleanExtra("LOCK_SCREEN", false));

        // Unplugging starts nothing, even with the flag on.
        assertNull(broadcast(Intent.ACTION_POWER_DISCONNECTED));
    }

    @Test
    public void onAPhoneTheyStartNothing() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED}) {
            assertNull(action, broadcast(action));
        }
    }

    /** Sends the system broadcast, runs the main looper past the receivers' delays; the activity they started, or null. */
    private static Intent broadcast(String action) {
        AppFixture.app().sendBroadcast(new Intent(action));
        // One second of main-looper time covers the receivers' delayed starts; a longer delay
        // would make this return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return AppFixture.nextStartedActivity();
    }
}
