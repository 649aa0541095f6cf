/*
 * Polls a condition while idling the main looper, failing with an AssertionError after 15 seconds.
 * It sleeps 10 ms between rounds so that work on other threads can post its results.
 */
package com.veldaren.rocketl.customcontent;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until background work (AsyncTask, Rx io, stand-in servers) has answered. */
public final class Wait {
    private Wait() {
    }

    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs any callbacks queued by the work that made the condition true.
        ShadowLooper.idleMainLooper();
    }
}
