package com.peldafen.passenger.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.FragmentSummary;

import org.junit.Test;

/** Jobs 19 and 22: booking on account, and a Stripe payment that the billing stand-in leaves unpaid. */
public class PaymentOutcomesTest extends SummaryTestBase {
    static final String ON_ACCOUNT = "5e1000000000000000000004";

    private static void pickVan(FragmentSummary summary) {
        ((RecyclerView) summary.requireView().findViewById(R.id.vehicle_list)).getChildAt(1).performClick();
    }

    private JsonObject paymentOf(Ride ride) {
        for (JsonObject p : server.all("payments"))
            if (ride.getOrderId().equals(p.get("orderId").getAsString())) return p;
        return null;
    }

    @Test
    public void acceptedDebtorBooksTheFixedPriceRideOnAccount() throws Exception {
        Ride ride = preBooked();
        server.addPaymentData(userId, ON_ACCOUNT, JsonParser.parseString(
                "{\"debtor\":{\"code\":\"PELDA01\",\"name\":\"Peldafen B.V.\"},\"status\":\"accepted\"}").getAsJsonObject());
        FragmentSummary summary = openSummary(ride, null);
        pickVan(summary);
        choosePayment(summary, ON_ACCOUNT);
        click(summary, R.id.book_button);

        run("the active ride", () -> current() instanceof ActiveRideFragment);
        JsonObject payment = paymentOf(ride);
        assertEquals(ON_ACCOUNT, payment.get("paymentMethodId").getAsString());
        assertEquals("1500", payment.get("amount").getAsString());
        assertEquals("authorised", payment.get("status").getAsString());
        assertTrue(server.lastRequest("POST", "orders/").path.endsWith("/process"));
    }

    @Test
    public void unpaidStripePaymentShowsPaymentFailedAndDropsTheStripeDefault() throws Exception {
        Ride ride = preBooked();
        // the user's default was a saved Stripe card (as the payment screen stores it)
        JsonObject def = new JsonObject();
        def.addProperty(activity.getString(R.string.bundle_paymentmethod_id), activity.getString(R.string.stripe_db_id));
        def.addProperty(activity.getString(R.string.bundle_paymentdata_id), "pm_saved_card");
        Application.setPrefString(R.string.shared_pref_default_paymentmethod, def.toString());
        FragmentSummary summary = openSummary(ride, null);
        pickVan(summary); // Stripe iDEAL is offered for fixed prices only
        choosePayment(summary, "stripe_ideal");
        assertTrue(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").contains("pm_saved_card"));
        click(summary, R.id.book_button);

        run("the failure", () -> dialogs().contains(Application.getSharedInstance().getString("payment_failed")));
        assertTrue(server.lastRequest("POST", "payments/").path.endsWith("/createPaymentIntent"));
        assertNull(Application.getPrefString(R.string.shared_pref_default_paymentmethod, null));
        assertTrue(current() == summary);
        assertEquals("1500", paymentOf(ride).get("amount").getAsString());
    }
}
