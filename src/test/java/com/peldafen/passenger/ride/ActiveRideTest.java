package com.peldafen.passenger.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

public class ActiveRideTest extends AppTest {

    @Before
    public void holdTheDispatch() {
        server.setStepMillis(3600_000);
    }

    @After
    public void releaseTheDispatch() {
        server.setStepMillis(20_000);
    }

    /** the poller's next round (every 30 s) */
    static void nextPoll() {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void probe() throws Exception {
        RideSupport s = new RideSupport(server);
        String rideId = s.bookRide(0);
        MainActivity activity = s.openMain();
        ActiveRideFragment ride = (ActiveRideFragment) s.openRide(activity, rideId);
        View view = ride.getView();
        await("x", () -> s.count("GET", "rides/" + rideId + "/activeData") > 0);
        nextPoll(); await("y", () -> true);
        System.out.println("REQUESTED:\n" + texts(view));
        for (int i = 0; i < 4; i++) {
            server.advanceRide(rideId);
            long n = s.count("GET", "rides/" + rideId + "/activeData");
            nextPoll();
            await("poll", () -> s.count("GET", "rides/" + rideId + "/activeData") > n);
            nextPoll();
            System.out.println("STEP " + i + " " + server.get("rides", rideId).get("status") + ":\n" + texts(view));
            MapFragment map = (MapFragment) ride.getChildFragmentManager().findFragmentById(R.id.map_container);
            System.out.println("markers " + field(map, "mPickupMarker") + " " + field(map, "mDestinationMarker") + " " + field(map, "mTaxiMarker"));
        }
        System.out.println(server.requests());
    }
}
