package org.cydera.mustar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Waits for work on other threads, running the main looper meanwhile (their results post back to it). */
public final class Wait {
    private Wait() {
    }

    /** Returns once `done` holds; fails naming `what` after a minute. */
    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("Waited a minute for " + what);
            Thread.sleep(5);
        }
    }
}
