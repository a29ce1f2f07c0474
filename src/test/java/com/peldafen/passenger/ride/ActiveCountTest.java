package com.peldafen.passenger.ride;

import static com.peldafen.passenger.ride.RideSupport.run;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;

import org.junit.Test;

/** Job 26: the drawer's "My rides" counts the user's active and started rides. */
public class ActiveCountTest extends RideTestBase {

    static TextView badge(MainActivity main) {
        return (TextView) ((NavigationView) main.findViewById(R.id.drawer_nav_view)).getMenu().findItem(R.id.nav_drawer_reservations).getActionView();
    }

    @Test
    public void theDrawerCountsActiveAndStartedRides() throws Exception {
        String active = rides.bookRide(1500), started = rides.bookRide(1500), reserved = rides.bookRide(1500);
        server.setRideStatus(active, "active");
        server.setRideStatus(started, "started");
        server.setRideStatus(reserved, "accepted");
        MainActivity main = rides.openMain();
        run("the count 2", () -> badge(main).getVisibility() == View.VISIBLE && "2".contentEquals(badge(main).getText()));

        server.setRideStatus(active, "completed");
        server.setRideStatus(started, "completed");
        MainActivity again = rides.openMain();
        run("no count", () -> badge(again).getVisibility() == View.GONE);
    }
}
