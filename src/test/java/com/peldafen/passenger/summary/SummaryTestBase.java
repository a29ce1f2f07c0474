package com.peldafen.passenger.summary;

import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.fragments.FragmentSummary;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** A fresh user's booking up to the summary screen, opened the way the address selection opens it. */
public abstract class SummaryTestBase extends AppTest {
    protected MainActivity activity;
    protected String userId;

    /** logs a new user in (session as the app stores it) and lets the booking home make the draft order and ride */
    protected Ride draftRide() throws Exception {
        // Application keeps its SharedPreferences in a static field; a new test has a new Application
        java.lang.reflect.Field pref = Application.class.getDeclaredField("sharedPref");
        pref.setAccessible(true);
        pref.set(null, null);
        // the booking home's pulsing views animate without end: frames run only as the clock moves (see run())
        ShadowChoreographer.setPaused(true);
        String tag = UUID.randomUUID().toString().substring(0, 8);
        JsonObject u = server.addUser("sum" + tag + "@example.com", "secret12", "+3161" + (1000000 + (tag.hashCode() & 0x7ffffff) % 8999999), true, false);
        userId = u.get("id").getAsString();
        Application.setPrefString(R.string.property_access_token, server.issueToken(userId));
        Application.setPrefString(R.string.shared_pref_current_user_id, userId);
        Application.snappyDB.put(userId, Utils.fromJson(u.toString(), User.class));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run("the draft ride", () -> Application.getPrefString(R.string.shared_pref_current_ride_id, null) != null);
        return Application.snappyDB.get(Application.getPrefString(R.string.shared_pref_current_ride_id, null), Ride.class);
    }

    protected static Address place(String line, double lat, double lng) {
        Address a = new Address();
        a.setAlias(line);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /** Dam (Amsterdam) to the Museumplein, two hours ahead */
    protected Ride preBooked() throws Exception {
        Ride ride = draftRide();
        ride.setDeparture(place("Dam 1, Amsterdam", 52.3731, 4.8926));
        ride.setDestination(place("Museumplein 6, Amsterdam", 52.3580, 4.8810));
        ride.setOnDemand(false);
        ride.setRequestedDate(DateTime.now().plusHours(2).toString());
        return ride;
    }

    /** opens the summary with the ride (and coupon code), as FragmentAddressSelection does, and waits for the vehicle list */
    protected FragmentSummary openSummary(Ride ride, String coupon) {
        FragmentSummary summary = FragmentSummary.Companion.getInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable(activity.getString(R.string.bundle_ride), ride);
        if (coupon != null) bundle.putString(activity.getString(R.string.bundle_promotion_coupon), coupon);
        summary.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, summary)
                .addToBackStack(activity.getString(R.string.backstack_summary)).commit();
        run("the vehicle list", () -> summary.getView() != null
                && summary.getView().findViewById(R.id.ride_info_container).getVisibility() == View.VISIBLE
                && texts(summary.getView().findViewById(R.id.vehicle_list)).length() > 0);
        return summary;
    }

    protected static void click(Fragment f, int id) {
        View v = f.requireView().findViewById(id);
        assertNotNull(v);
        v.performClick();
    }

    /** taps the payment method row, then the method with this tag (or the payment data of the method with this id) */
    protected void choosePayment(FragmentSummary summary, String methodTag) {
        click(summary, R.id.payment_method);
        run("the payment methods", () -> current() instanceof PaymentSettingsFragment && find(methodTag) >= 0);
        ListView list = current().requireView().findViewById(R.id.payment_mothodlist);
        int pos = find(methodTag);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        run("back on the summary", () -> current() == summary && summary.isResumed());
    }

    private int find(String methodTag) {
        if (!(current() instanceof PaymentSettingsFragment) || current().getView() == null) return -1;
        ListView list = current().requireView().findViewById(R.id.payment_mothodlist);
        if (list == null || list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PaymentMethod && methodTag.equals(((PaymentMethod) item).getTag())) return i;
            if (item instanceof PaymentData && methodTag.equals(((PaymentData) item).getPaymentMethodId())) return i;
        }
        return -1;
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** the texts of the dialogs on screen */
    protected static String dialogs() {
        StringBuilder out = new StringBuilder();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) out.append(texts(d.getWindow().getDecorView()));
        }
        return out.toString();
    }
}
