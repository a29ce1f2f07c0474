/*
 * Checks the count badge on the drawer's "My rides" item, which badge() reads as that menu item's
 * action view. Of three booked rides, only the active and the started one count, so the badge
 * shows 2. Once both are completed on the server, a newly opened MainActivity must hide the badge
 * rather than show 0.
 */
package com.peldafen.passenger.ride;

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
        String active = bookRide(1500, "active"), started = bookRide(1500, "started"), reserved = bookRide(1500, "accepted");
        MainActivity main = openMain(null).get();
        // The accepted ride is left out, so three bookings give a count of 2.
        run("the count 2", () -> badge(main).getVisibility() == View.VISIBLE && "2".contentEquals(badge(main).getText()));

        server.setRideStatus(active, "completed");
        server.setRideStatus(started, "completed");
        MainActivity again = openMain(null).get();
        // The second MainActivity reads the changed statuses; with no counted rides the badge is
        // GONE.
        run("no count", () -> badge(again).getVisibility() == View.GONE);
    }
}
