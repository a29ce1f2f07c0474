/*
 * Covers the summary screen from its first display to a booked ride. The first test checks the
 * listed prices, the vehicle row's check mark after recycling, the ride PATCH and the route
 * request. It then enters a flight number and a note through their input dialogs, books in cash
 * and checks the ride's stored fields and the order's process call. A second test adds a five
 * percent transaction fee to the cash method and expects that fee in the booked amount. The last
 * test leaves the summary before its failing request returns and only needs the app to keep
 * running.
 */
package com.peldafen.passenger.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.adapters.AdapterVehicleNew;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.FragmentSummary;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 17 and 19: the ride summary and booking it. */
public class SummaryBookingTest extends SummaryTestBase {

    /** types the text into the input dialog that the view opens and confirms it */
    private static void enter(FragmentSummary summary, int id, String text) {
        click(summary, id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The input lives inside the dialog's own layout, so the decor view is searched for the
        // first EditText.
        EditText input = findEdit(dialog.getWindow().getDecorView());
        input.setText(text);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Waiting for the close keeps the next call from finding this dialog as the latest one.
        run("the dialog closes", () -> !dialog.isShowing());
    }

    private static EditText findEdit(android.view.View v) {
        // Searches depth first in child order and returns the first EditText found, or null when
        // the tree has none; a null would make enter fail at setText.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void summaryShowsPricesAndRouteThenBooksAPrebookedRideInCash() throws Exception {
        Ride ride = preBooked();
        FragmentSummary summary = openSummary(activity, ride, null);
        String list = texts(summary.requireView().findViewById(R.id.vehicle_list));
        // Position 0 is the on-meter taxi, shown as a price range, while the van shows its single
        // fixed price.
        assertTrue(list, list.contains("On meter\n€8.00 - €10.00") && list.contains("Fixed price\n€15.00"));
        // the chosen taxi's row, recycled for the van, shows no check mark
        RecyclerView vehicles = summary.requireView().findViewById(R.id.vehicle_list);
        AdapterVehicleNew adapter = (AdapterVehicleNew) vehicles.getAdapter();
        // A holder is created and bound by hand, as the list would do, so its check mark can be
        // read directly.
        AdapterVehicleNew.Holder row = adapter.createViewHolder(vehicles, 0);
        adapter.bindViewHolder(row, 0);
        assertTrue(row.getMCheckMark().isSelected());
        vehicles.getRecycledViewPool().putRecycledView(row);
        // The same holder, last bound to the chosen taxi, is rebound to the van; a state kept from
        // the earlier binding would leave the check mark on.
        adapter.bindViewHolder(row, 1);
        assertFalse(row.getMCheckMark().isSelected());
        // The path is "rides/" plus the id, so substring(6) leaves just the id: opening the
        // summary patched this very ride.
        assertEquals(ride.getId(), server.lastRequest("PATCH", "rides/").path.substring(6));
        run("the route", () -> server.lastRequest("GET", "directions/json") != null);

        // (the flight number field is not kept when the payment choice replaces the screen, so it comes last)
        choosePayment(summary, "cash_in_cab");
        // The flight number and note go in only after the payment choice, since returning from the
        // payment screen would lose them.
        enter(summary, R.id.add_flight_number, "KL1234");
        enter(summary, R.id.add_note, "Ring twice");
        click(summary, R.id.book_button);
        awaitShown(activity, ActiveRideFragment.class);
        // Booking must clear every screen under the ride screen, so that back cannot return to the
        // summary.
        assertEquals("no screens left under the ride", 0, activity.getSupportFragmentManager().getBackStackEntryCount());

        JsonObject patched = server.lastBody("PATCH", "rides/").getAsJsonObject();
        assertEquals("KL1234", patched.get("flightNumber").getAsString());
        assertEquals("Ring twice", patched.get("note").getAsString());
        // The booked ride has left draft and is now requested.
        assertEquals("requested", server.get("rides", ride.getId()).get("status").getAsString());
        assertTrue(server.lastRequest("POST", "orders/").path.endsWith("/process"));
    }

    @Test
    public void aPercentageFeeOfThePaymentMethodIsChargedToTheCent() throws Exception {
        JsonObject cash = server.paymentMethods().get(CASH);
        // The fee is set on the cash method's shared JSON object and removed in finally, so it
        // never outlives this test even when an assertion fails.
        cash.addProperty("transactionPercentage", 5);
        try {
            Ride ride = preBooked();
            bookVan(openSummary(activity, ride, null), "cash_in_cab");
            awaitShown(activity, ActiveRideFragment.class);
            assertEquals("1575", server.get("rides", ride.getId()).get("amount").getAsString()); // €15.00 and 5 % of it
        } finally {
            cash.remove("transactionPercentage");
        }
    }

    @Test
    public void leavingTheSummaryBeforeItsVehiclesFailKeepsTheAppRunning() throws Exception {
        Ride ride = preBooked();
        // Arms a 500 answer for the ride PATCH the summary sends when it opens, so its vehicle
        // data comes back as a failure.
        server.failNext("PATCH", "rides/", 500);
        // The fragment is built and added by hand with the ride in its arguments, so the back
        // stack can be popped before any answer arrives.
        FragmentSummary summary = FragmentSummary.Companion.getInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable(activity.getString(R.string.bundle_ride), ride);
        summary.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, summary).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Popping at once removes the summary while its request is still open.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Waiting until every backend call is answered lets the failure reach the removed
        // fragment; the test passes as long as that does not crash.
        run("the failed vehicle request", AppTest::backendCallsAnswered);
        assertFalse(summary.isAdded());
    }
}
