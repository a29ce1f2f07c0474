/*
 * Tests the ride screen, opened from the drawer's ride list while rides move only when the test
 * advances them. The first test steps an accepted ride to underway and then to started, advancing
 * the 30 s poller until the screen shows each state, and checks the contact and share buttons. It
 * then leaves the screen and checks that polling stops. The second test checks that cancel asks
 * for confirmation and that the server refuses the ride booked with 1500. The third checks that
 * rides missing amounts or a requested date still render.
 */
package com.peldafen.passenger.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.ActiveRideFragment;

import org.junit.Test;

/** Job 23: the ride screen follows the ride, cancels it on request and stops polling when it goes. */
public class ActiveRideTest extends RideTestBase {

    @Test
    public void theRideScreenFollowsTheRideAndStopsPollingWhenItGoes() throws Exception {
        String id = bookRide(0, "accepted");
        MainActivity main = openMain(null).get();
        ActiveRideFragment ride = openRide(main, id);
        run("accepted", () -> texts(ride.getView()).contains(text("title_reservation")));

        JsonObject booked = server.get("rides", id);
        // the taxi 778 m (93 s) south of the pickup: the minutes round up to 2
        server.get("vehicles", booked.get("_vehicleId").getAsString()).getAsJsonObject("gps")
                .addProperty("latitude", booked.getAsJsonObject("departure").get("latitude").getAsDouble() - 0.007);
        // The ride moves one status on only here, since RideTestBase sets the server's step to an
        // hour.
        server.advanceRide(id);
        // The test fetches activeData itself to learn the driver's name, plate and phone number
        // that the screen must show.
        JsonObject data = call(token(), "GET", "rides/" + id + "/activeData", null);
        String driver = data.getAsJsonObject("driver").get("fname").getAsString();
        String plate = data.getAsJsonObject("vehicle").get("licensePlate").getAsString();
        // Either the arrival text or the arrived-at-pickup text counts as the underway screen
        // having been drawn.
        pollUntil("the taxi on its way", () -> texts(ride.getView()).contains(text("title_underway"))
                && texts(ride.getView()).contains(driver) && texts(ride.getView()).contains(plate)
                && (texts(ride.getView()).contains(text("arrival")) || texts(ride.getView()).contains(text("arrived_pickup"))));
        // With the taxi 93 s away, the minutes shown must be exactly 2, between the arrival text
        // and the minute unit.
        assertTrue(texts(ride.getView()), texts(ride.getView()).contains(text("arrival") + " 2 " + text("time_min")));
        click(ride, R.id.active_ride_contact);
        // The contact button must start ACTION_DIAL with a tel: URI of the driver's phone number.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + data.getAsJsonObject("driver").get("phoneNumber").getAsString(), dial.getDataString());

        server.advanceRide(id);
        pollUntil("the ride started", () -> texts(ride.getView()).contains(text("title_to_destination")));
        click(ride, R.id.active_ride_share);
        // The started intent carries the actual text intent under EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is share_msg followed by the tracking URL, which ends in the ride id and
        // a slash.
        assertEquals(text("share_msg") + " https://tracking.example/v3/" + id + "/", share.getStringExtra(Intent.EXTRA_TEXT));

        main.onBackPressed();
        // Waits until the shown fragment is no longer the ride screen, so the poller belonging to
        // that screen has had its chance to stop.
        run("the overview again", () -> !(shown(main) instanceof ActiveRideFragment));
        server.clearRequests();
        poll();
        // Two polls advance 62 s, more than two 30 s intervals, so a poller still running would
        // have asked for activeData at least once.
        poll();
        assertNull("no polls once the screen went", server.lastRequest("GET", "rides/" + id + "/activeData"));
    }

    @Test
    public void cancelAsksThenCancelsUnlessThePaymentWasProcessed() throws Exception {
        // Both rides are accepted; only the one booked with 1500 is refused when cancelled.
        String free = bookRide(0, "accepted"), paid = bookRide(1500, "accepted");
        MainActivity main = openMain(null).get();
        ActiveRideFragment ride = openRide(main, free);
        click(ride, R.id.active_ride_cancel);
        assertTrue(dialogText(), dialogText().contains(text("cancel_ride")));
        // The negative button dismisses the question without sending a cancel request.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(server.lastRequest("POST", "rides/" + free + "/cancel"));
        click(ride, R.id.active_ride_cancel);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive button must cancel the ride on the server.
        run("the cancel", () -> "canceled".equals(server.get("rides", free).get("status").getAsString()));

        click(openRide(main, paid), R.id.active_ride_cancel);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The server refuses the second ride's cancel, and the screen shows
        // cancelation_failed_payment.
        run("the refusal", () -> dialogText().contains(text("cancelation_failed_payment")));
        // The refused ride keeps its accepted status.
        assertEquals("accepted", server.get("rides", paid).get("status").getAsString());
    }

    @Test
    public void aCompletedRideWithoutAmountsReadsOnTheMeterAndAProcessingOneWithoutDateShows() throws Exception {
        String id = bookRide(0, "completed"), processing = bookRide(0, "processing");
        // With both amounts removed the completed ride has no price, and the screen must show the
        // on_meter text instead.
        server.get("rides", id).remove("amount");
        server.get("rides", id).remove("calculatedAmount");
        // The processing ride loses its requested date; its screen must still come up with the
        // cancel button visible.
        server.get("rides", processing).remove("requestedDate");
        MainActivity main = openMain(null).get();
        ActiveRideFragment ride = openRide(main, id);
        run("the amount", () -> texts(ride.getView()).contains(text("on_meter")));

        ActiveRideFragment dateless = openRide(main, processing);
        run("the cancel button", () -> dateless.getView().findViewById(R.id.active_ride_cancel).getVisibility() == View.VISIBLE);
    }
}
