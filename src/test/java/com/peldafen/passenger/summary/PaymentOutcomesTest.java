/*
 * Drives the summary screen through two payment outcomes on a pre-booked ride, then checks both
 * the screen that follows and what the server recorded. In the on-account case, an accepted
 * debtor's payment data is added and the fixed-price van is booked. The test then expects the ride
 * screen, an authorised 1500-cent payment and the order's process call. The Stripe case starts
 * with a saved-card default in the shared preferences and pays with Stripe iDEAL. When the payment
 * is left unpaid, it expects a payment-failed dialog, the default removed and the summary still
 * shown, and it then ends with a cancelled payment result whose status check fails.
 */
package com.peldafen.passenger.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.FragmentSummary;

import org.junit.Test;

/** Jobs 19 and 22: booking on account, and a Stripe payment that the billing stand-in leaves unpaid. */
public class PaymentOutcomesTest extends SummaryTestBase {
    @Test
    public void acceptedDebtorBooksTheFixedPriceRideOnAccount() throws Exception {
        Ride ride = preBooked();
        // The debtor's status is accepted, which is what lets the ride be booked on account here.
        addData(ON_ACCOUNT, "{\"debtor\":{\"code\":\"PELDA01\",\"name\":\"Peldafen B.V.\"},\"status\":\"accepted\"}");
        bookVan(openSummary(activity, ride, null), ON_ACCOUNT);

        awaitShown(activity, ActiveRideFragment.class);
        JsonObject payment = paymentOf(ride);
        assertEquals(ON_ACCOUNT, payment.get("paymentMethodId").getAsString());
        // 1500 cents is the van's €15.00 fixed price, charged in full.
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
        FragmentSummary summary = openSummary(activity, ride, null);
        pickVan(summary); // Stripe iDEAL is offered for fixed prices only
        choosePayment(summary, "stripe_ideal");
        // Choosing Stripe iDEAL for this one ride must leave the stored default untouched; only
        // the failed payment may drop it.
        assertTrue(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").contains("pm_saved_card"));
        click(summary, R.id.book_button);

        run("the failure", () -> dialogText().contains(text("payment_failed")));
        assertTrue(server.lastRequest("POST", "payments/").path.endsWith("/createPaymentIntent"));
        assertNull(Application.getPrefString(R.string.shared_pref_default_paymentmethod, null));
        assertTrue(shown(activity) == summary);
        // The payment keeps the full van price even though it was never paid.
        assertEquals("1500", paymentOf(ride).get("amount").getAsString());

        // back without a result, the payment's status check fails on the network: the loader goes, the error shows
        dismissDialog();
        // The failure is armed only after the dialog is dismissed, so it hits the status check
        // that the cancelled result starts and not an earlier request.
        server.failNext("GET", "payments/", 0);
        summary.onActivityResult(0, android.app.Activity.RESULT_CANCELED, null);
        run("the error", () -> !dialogText().isEmpty());
        assertFalse(summary.isLoaderShowing("loading"));
    }
}
