package com.peldafen.passenger.ride;

import com.peldafen.passenger.AppTest;
import static com.peldafen.passenger.AppTest.await;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.android.material.navigation.NavigationView;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;

import org.robolectric.Robolectric;

import java.util.UUID;

import backend.BackendServer;

/** A fresh user logged in the way the app keeps a session, rides booked through the backend as the app books them. */
final class RideSupport {
    static final String CASH = "5e1000000000000000000010";

    final BackendServer server;
    final String userId;
    final String token;
    /** pickup and destination in Amsterdam, each ride a little apart so its own vehicle is the nearest */
    private double lat = 52.30 + Math.random() * 0.1, lng = 4.85;

    RideSupport(BackendServer server) throws Exception {
        this.server = server;
        // the booking home animates without end: frames run only as the clock moves
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // Application keeps its SharedPreferences in a static field; a new test has a new Application
        java.lang.reflect.Field pref = Application.class.getDeclaredField("sharedPref");
        pref.setAccessible(true);
        pref.set(null, null);
        JsonObject user = server.addUser("ride" + UUID.randomUUID() + "@test.example", "secret12", null, true, false);
        userId = user.get("id").getAsString();
        token = server.issueToken(userId);
        // what the e-mail login stores
        Application.snappyDB.put(userId, Utils.fromJson(call("GET", "users/" + userId, null).toString(), User.class));
        Application.setPrefString(R.string.shared_pref_current_user_id, userId);
        Application.setPrefString(R.string.property_access_token, token);
        Application.setPrefString(R.string.shared_pref_company, call("GET", "users/" + userId + "/company", null).toString());
        // the company's advertisement was seen today
        Application.setPrefString(R.string.shared_pref_last_ad, org.joda.time.DateTime.now().toString());
    }

    MainActivity openMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("the home screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return activity;
    }

    JsonObject call(String method, String path, String body) throws Exception {
        return AppTest.call(token, method, path, body);
    }

    /** order, ride, cash payment of the given cents, processed and requested now: the ride's id (status requested) */
    String bookRide(long amount) throws Exception {
        lat += 0.004;
        server.addVehicle("taxi", lat - 0.01, lng);
        String orderId = call("POST", "orders", "{}").get("id").getAsString();
        String ride = String.format(java.util.Locale.ROOT, "{\"orderId\":\"%s\",\"vehicleType\":\"taxi\",\"onDemand\":true,"
                        + "\"departure\":{\"latitude\":%f,\"longitude\":%f,\"streetName\":\"Damrak\",\"houseNumber\":\"1\",\"city\":\"Amsterdam\"},"
                        + "\"destination\":{\"latitude\":%f,\"longitude\":%f,\"streetName\":\"Dam\",\"houseNumber\":\"2\",\"city\":\"Amsterdam\"}}",
                orderId, lat, lng, lat + 0.02, lng + 0.02);
        String rideId = call("POST", "rides", ride).get("id").getAsString();
        String paymentId = call("POST", "payments", String.format("{\"orderId\":\"%s\",\"paymentMethodId\":\"%s\",\"amount\":\"%d\"}",
                orderId, CASH, amount)).get("id").getAsString();
        call("POST", "payments/" + paymentId + "/process", "{}");
        call("POST", "orders/" + orderId + "/processRequest", "{}");
        return rideId;
    }

    /** the drawer's "My rides": the orders overview's list once the ride came in */
    static ExpandableListView overview(MainActivity activity, String rideId) {
        ((NavigationView) activity.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_reservations, 0);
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

    /** taps the ride's row in the orders overview: the ride screen it opens */
    static ActiveRideFragment tap(MainActivity activity, ExpandableListView list, String rideId) {
        int[] at = find(list, rideId);
        list.performItemClick(list.getExpandableListAdapter().getChildView(at[0], at[1], false, null, list),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), 0);
        run("the ride screen", () -> shown(activity) instanceof ActiveRideFragment && shown(activity).isResumed());
        return (ActiveRideFragment) shown(activity);
    }

    /** the app's text of the name */
    static String T(String name) {
        return Application.getSharedInstance().getString(name);
    }

    /** waits for the condition while the main looper's clock runs (frames, animations, the app's delayed steps) */
    static void run(String what, java.util.function.BooleanSupplier condition) {
        AppTest.run(what, condition);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
