package com.peldafen.passenger.settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.fragments.FragmentSummary;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.UUID;


/** A fresh e-mail user logged in the way the e-mail login stores the session, and MainActivity opened on a drawer item. */
abstract class SettingsTestBase extends AppTest {
    static final String IDEAL = "59cd1209cfba2b28a8b21639", ON_ACCOUNT = "5e1000000000000000000004";
    String userId, token, email;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    void login() throws Exception {
        // the booking home's pulsing views (and the rows' spinners) animate without end: frames run only as the clock moves
        ShadowChoreographer.setPaused(true);
        email = "set" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
        userId = server.addUser(email, "secret12", "+3161" + (1000000 + (int) (Math.random() * 8999999)), true, false).get("id").getAsString();
        token = server.issueToken(userId);
        Application.snappyDB.put(userId, Utils.fromJson(call("GET", "users/" + userId, null).toString(), User.class));
        Application.setPrefString(R.string.shared_pref_current_user_id, userId);
        Application.setPrefString(R.string.property_access_token, token);
        Application.setPrefString(R.string.shared_pref_company, call("GET", "users/" + userId + "/company", null).toString());
    }

    /** logs a fresh user in, opens MainActivity and picks the drawer item */
    MainActivity open(int drawerItem) throws Exception {
        if (userId == null) login();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        run("the home screen", () -> current() != null);
        NavigationView nav = activity.findViewById(R.id.drawer_nav_view);
        nav.getMenu().performIdentifierAction(drawerItem, 0);
        return activity;
    }

    Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    <T extends Fragment> T awaitScreen(Class<T> type) {
        run(type.getSimpleName(), () -> type.isInstance(current()) && current().isResumed() && current().getView() != null);
        return type.cast(current());
    }

    /** the payment settings list, once loaded */
    ListView paymentList() {
        run("the payment list", () -> current() != null && current().getView() != null
                && ((ListView) current().getView().findViewById(R.id.payment_mothodlist)).getAdapter() != null);
        ListView list = current().getView().findViewById(R.id.payment_mothodlist);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** taps the first row whose texts contain the text */
    void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + rows(list));
    }

    String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, list)).replace('\n', '|')).append('\n');
        }
        return out.toString();
    }

    /** the id of the user's newest payment data on the server */
    String lastDataId() {
        return server.all("paymentData").stream().filter(p -> userId.equals(p.get("userId").getAsString()))
                .reduce((a, b) -> b).get().get("id").getAsString();
    }

    /** a fresh user's booking home (which makes the draft ride), then the summary as the address selection opens it */
    FragmentSummary openSummary() throws Exception {
        login();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        run("the draft ride", () -> Application.getPrefString(R.string.shared_pref_current_ride_id, null) != null);
        Ride ride = Application.snappyDB.get(Application.getPrefString(R.string.shared_pref_current_ride_id, null), Ride.class);
        ride.setDeparture(place("Dam 1, Amsterdam", 52.3731, 4.8926));
        ride.setDestination(place("Museumplein 6, Amsterdam", 52.3580, 4.8810));
        FragmentSummary summary = FragmentSummary.Companion.getInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable(activity.getString(R.string.bundle_ride), ride);
        summary.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, summary)
                .addToBackStack(activity.getString(R.string.backstack_summary)).commit();
        run("the vehicle list", () -> summary.getView() != null
                && texts(summary.getView().findViewById(R.id.vehicle_list)).length() > 0);
        return summary;
    }

    static Address place(String line, double lat, double lng) {
        Address a = new Address();
        a.setAlias(line);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    JsonObject addData(String methodId, String json) {
        return server.addPaymentData(userId, methodId, JsonParser.parseString(json).getAsJsonObject());
    }

    JsonObject call(String method, String path, String body) throws Exception {
        return AppTest.call(token, method, path, body);
    }
}
