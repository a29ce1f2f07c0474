package com.peldafen.passenger.ride;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peldafen.passenger.AppTest;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;

/** A fresh user whose rides move on only when the test says so (advanceRide / setRideStatus). */
abstract class RideTestBase extends AppTest {
    RideSupport rides;

    @Before
    public void freshUser() throws Exception {
        rides = new RideSupport(server);
        server.setStepMillis(3600_000);
    }

    @After
    public void dispatchAgain() {
        server.setStepMillis(20000);
    }

    /** lets the poller's 30 s pass */
    static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    /** lets the poller's 30 s pass until the condition holds (a poll answered late polls again 30 s after) */
    static void pollUntil(String what, java.util.function.BooleanSupplier condition) {
        await(what, () -> {
            poll();
            return condition.getAsBoolean();
        });
    }
}
