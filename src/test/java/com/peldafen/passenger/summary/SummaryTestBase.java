package com.peldafen.passenger.summary;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.FragmentSummary;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;

import org.joda.time.DateTime;
import org.robolectric.android.controller.ActivityController;

/** A fresh user's booking up to the summary screen, opened the way the address selection opens it. */
public abstract class SummaryTestBase extends AppTest {
    protected ActivityController<MainActivity> main;
    protected MainActivity activity;

    /** a new user's draft ride (made by the booking home), Dam (Amsterdam) to the Museumplein, two hours ahead */
    protected Ride preBooked() throws Exception {
        login(false);
        main = openMain(null);
        activity = main.get();
        Ride ride = draftRide();
        ride.setOnDemand(false);
        ride.setRequestedDate(DateTime.now().plusHours(2).toString());
        return ride;
    }

    /** the fixed-price van */
    protected static void pickVan(FragmentSummary summary) {
        ((RecyclerView) summary.requireView().findViewById(R.id.vehicle_list)).getChildAt(1).performClick();
    }

    /** the payment of the ride's order on the server */
    protected JsonObject paymentOf(Ride ride) {
        return server.all("payments").stream().filter(p -> ride.getOrderId().equals(p.get("orderId").getAsString())).findFirst().orElse(null);
    }

    /** books the van, paid with the method of the tag */
    protected void bookVan(FragmentSummary summary, String methodTag) {
        pickVan(summary);
        choosePayment(summary, methodTag);
        click(summary, R.id.book_button);
    }

    /** taps the payment method row, then the method with this tag (or the payment data of the method with this id) */
    protected void choosePayment(FragmentSummary summary, String methodTag) {
        click(summary, R.id.payment_method);
        run("the payment methods", () -> shown(activity) instanceof PaymentSettingsFragment && find(methodTag) >= 0);
        ListView list = shown(activity).requireView().findViewById(R.id.payment_mothodlist);
        int pos = find(methodTag);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        run("back on the summary", () -> shown(activity) == summary && summary.isResumed());
    }

    private int find(String methodTag) {
        if (!(shown(activity) instanceof PaymentSettingsFragment) || shown(activity).getView() == null) return -1;
        ListView list = shown(activity).requireView().findViewById(R.id.payment_mothodlist);
        if (list == null || list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PaymentMethod && methodTag.equals(((PaymentMethod) item).getTag())) return i;
            if (item instanceof PaymentData && methodTag.equals(((PaymentData) item).getPaymentMethodId())) return i;
        }
        return -1;
    }
}
