package com.peldafen.passenger.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.FragmentAddressSelection;
import com.peldafen.passenger.fragments.FragmentSummary;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;

import org.junit.Test;

import java.time.Duration;

/** Job 21: iDEAL at booking: the bank captures the payment, or the shopper cancels on the payment page. */
public class IdealBookingTest extends SummaryTestBase {
    /** books the fixed-price van with iDEAL and goes through the bank list to the payment page */
    private Ride toThePaymentPage() throws Exception {
        Ride ride = preBooked();
        // the booking home opens the address selection first (FragmentOrder.goToAddressSelection)
        FragmentAddressSelection selection = FragmentAddressSelection.Companion.getInstance();
        android.os.Bundle args = new android.os.Bundle();
        args.putBoolean(activity.getString(R.string.bundle_pickup_selection), false);
        args.putSerializable(activity.getString(R.string.bundle_ride), ride);
        selection.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, selection)
                .addToBackStack(activity.getString(R.string.backstack_address_selection)).commit();
        run("the address selection", () -> current() == selection && selection.isResumed());
        server.addPaymentData(userId, "59cd1209cfba2b28a8b21639", JsonParser.parseString(
                "{\"bank\":{\"bankName\":\"ING\",\"iban\":\"NL20INGB0001234567\",\"holderName\":\"T User\"},\"label\":\"ING\"}").getAsJsonObject());
        FragmentSummary summary = openSummary(ride, null);
        ((RecyclerView) summary.requireView().findViewById(R.id.vehicle_list)).getChildAt(1).performClick();
        choosePayment(summary, "59cd1209cfba2b28a8b21639");
        click(summary, R.id.book_button);

        run("the bank list", () -> current() instanceof IdealBankSelectFragment && current().getView() != null);
        ListView banks = current().requireView().findViewById(R.id.ideal_banks_list);
        banks.performItemClick(banks.getAdapter().getView(0, null, banks), 0, 0);
        run("the payment page", () -> current() instanceof IdealSetupFragment && current().getView() != null);
        return ride;
    }

    private String paymentOf(Ride ride) {
        for (com.google.gson.JsonObject p : server.all("payments"))
            if (ride.getOrderId().equals(p.get("orderId").getAsString())) return p.get("id").getAsString();
        return null;
    }

    @Test
    public void capturedIdealPaymentIsFoundByThePollerAndTheOrderIsProcessed() throws Exception {
        Ride ride = toThePaymentPage();
        // first poll: no bank answer yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(current() instanceof IdealSetupFragment);
        server.completePayment(paymentOf(ride), true);
        // the next poll comes 15 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        run("the active ride", () -> current() instanceof ActiveRideFragment);
        assertEquals("captured", server.get("payments", paymentOf(ride)).get("status").getAsString());
        assertTrue(server.lastRequest("POST", "orders/").path.endsWith("/process"));
    }

    @Test
    public void cancelledIdealPaymentShowsPaymentFailed() throws Exception {
        Ride ride = toThePaymentPage();
        click(current(), R.id.poller_cancel);

        run("the failure", () -> dialogs().contains(Application.getSharedInstance().getString("payment_failed")));
        String status = null;
        for (com.google.gson.JsonObject p : server.all("payments"))
            if (ride.getOrderId().equals(p.get("orderId").getAsString())) status = p.get("status").getAsString();
        assertEquals("canceled", status);
    }
}
