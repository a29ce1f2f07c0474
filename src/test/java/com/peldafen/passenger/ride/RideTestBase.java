package com.peldafen.passenger.ride;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;

import java.time.Duration;

/** A fresh user (the company's advertisement seen today) whose rides move on only when the test says so (advanceRide / setRideStatus). */
abstract class RideTestBase extends AppTest {

    @Before
    public void freshUser() throws Exception {
        login(true);
        Application.setPrefString(R.string.shared_pref_last_ad, DateTime.now().toString());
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

    /** the drawer's "My rides": the orders overview's list once the ride came in */
    static ExpandableListView overview(MainActivity activity, String rideId) {
        pick(activity, R.id.nav_drawer_reservations);
        run("the ride in the orders overview", () -> shown(activity) instanceof OrdersOverviewFragment && shown(activity).getView() != null
                && find(shown(activity).getView().findViewById(R.id.orders_overview_list), rideId) != null);
        return shown(activity).getView().findViewById(R.id.orders_overview_list);
    }

    /** the ride's group and child in the list, or null */
    static int[] find(ExpandableListView list, String rideId) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        if (adapter == null) return null;
        try {
            for (int g = 0; g < adapter.getGroupCount(); g++)
                for (int c = 0; c < adapter.getChildrenCount(g); c++)
                    if (rideId.equals(((Ride) adapter.getChild(g, c)).getId())) return new int[]{g, c};
        } catch (NullPointerException notLoaded) {
            return null;
        }
        return null;
    }

    /** taps the ride's row in the orders overview's list: the ride screen it opens */
    static ActiveRideFragment tap(MainActivity activity, ExpandableListView list, String rideId) {
        int[] at = find(list, rideId);
        list.performItemClick(list.getExpandableListAdapter().getChildView(at[0], at[1], false, null, list),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), 0);
        return awaitShown(activity, ActiveRideFragment.class);
    }

    /** the ride's screen, opened from the drawer's "My rides" */
    static ActiveRideFragment openRide(MainActivity activity, String rideId) {
        return tap(activity, overview(activity, rideId), rideId);
    }
}
