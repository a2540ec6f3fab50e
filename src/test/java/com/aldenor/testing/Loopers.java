package com.aldenor.testing;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waits for work done on background threads (AsyncTasks, downloads) that posts back to the main looper. */
public final class Loopers {

    private static final long STEP_MS = 20;

    private Loopers() {
    }

    /**
     * Runs the main looper until the condition holds, failing after timeoutMs. While it waits, the device's
     * clock moves on with the real time waited, so that delayed messages (of the app, of its libraries' threads)
     * come due as on a device.
     */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20000, condition);
    }

    /** Runs the main looper for about ms milliseconds of real time, the device's clock moving with it. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        shadowOf(Looper.getMainLooper()).idle();
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail("interrupted");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }
}
