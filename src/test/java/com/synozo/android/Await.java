/*
 * Checks a condition on the test thread and idles Robolectric's main looper between checks, so
 * that posted work can make it true. Each failed check then sleeps 20 ms. The test fails with the
 * given description once the wall-clock deadline has passed.
 */
package com.synozo.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper (where AsyncTask results and handler posts arrive) until a condition holds. */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        // Uses a default deadline of 30000 ms.
        until(what, 30000, condition);
    }

    public static void until(String what, long timeoutMillis, BooleanSupplier condition) {
        // The condition is tested before the deadline, so a condition that is already true returns
        // at once, even with a zero timeout. A condition that stays false fails about one idle and
        // one 20 ms sleep after the deadline.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption becomes an AssertionError, so the wait ends the test instead of
                // looping again.
                throw new AssertionError(e);
            }
        }
    }
}
