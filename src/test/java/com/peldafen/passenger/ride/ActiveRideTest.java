package com.peldafen.passenger.ride;

import static com.peldafen.passenger.ride.RideSupport.T;
import static com.peldafen.passenger.ride.RideSupport.run;
import static com.peldafen.passenger.ride.RideSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.ActiveRideFragment;

import org.junit.Test;

/** Job 23: the ride screen follows the ride, cancels it on request and stops polling when it goes. */
public class ActiveRideTest extends RideTestBase {

    @Test
    public void theRideScreenFollowsTheRideAndStopsPollingWhenItGoes() throws Exception {
        String id = rides.bookRide(0);
        server.setRideStatus(id, "accepted");
        MainActivity main = rides.openMain();
        ActiveRideFragment ride = RideSupport.tap(main, RideSupport.overview(main, id), id);
        run("accepted", () -> texts(ride.getView()).contains(T("title_reservation")));

        server.advanceRide(id);
        JsonObject data = rides.call("GET", "rides/" + id + "/activeData", null);
        String driver = data.getAsJsonObject("driver").get("fname").getAsString();
        String plate = data.getAsJsonObject("vehicle").get("licensePlate").getAsString();
        // the arrival line: minutes, or arrived when a taxi of an earlier test stands at the pickup
        pollUntil("the taxi on its way", () -> texts(ride.getView()).contains(T("title_underway"))
                && texts(ride.getView()).contains(driver) && texts(ride.getView()).contains(plate)
                && (texts(ride.getView()).contains(T("arrival")) || texts(ride.getView()).contains(T("arrived_pickup"))));
        ride.getView().findViewById(R.id.active_ride_contact).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + data.getAsJsonObject("driver").get("phoneNumber").getAsString(), dial.getDataString());

        server.advanceRide(id);
        pollUntil("the ride started", () -> texts(ride.getView()).contains(T("title_to_destination")));
        ride.getView().findViewById(R.id.active_ride_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(T("share_msg") + " https://tracking.example/v3/" + id + "/", share.getStringExtra(Intent.EXTRA_TEXT));

        main.onBackPressed();
        run("the overview again", () -> !(shown(main) instanceof ActiveRideFragment));
        server.clearRequests();
        poll();
        poll();
        assertNull("no polls once the screen went", server.lastRequest("GET", "rides/" + id + "/activeData"));
    }

    @Test
    public void cancelAsksThenCancelsUnlessThePaymentWasProcessed() throws Exception {
        String free = rides.bookRide(0), paid = rides.bookRide(1500);
        server.setRideStatus(free, "accepted");
        server.setRideStatus(paid, "accepted");
        MainActivity main = rides.openMain();
        ActiveRideFragment ride = RideSupport.tap(main, RideSupport.overview(main, free), free);
        ride.getView().findViewById(R.id.active_ride_cancel).performClick();
        assertTrue(dialogText(), dialogText().contains(T("cancel_ride")));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(server.lastRequest("POST", "rides/" + free + "/cancel"));
        ride.getView().findViewById(R.id.active_ride_cancel).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        run("the cancel", () -> "canceled".equals(server.get("rides", free).get("status").getAsString()));

        ActiveRideFragment second = RideSupport.tap(main, RideSupport.overview(main, paid), paid);
        second.getView().findViewById(R.id.active_ride_cancel).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        run("the refusal", () -> dialogText().contains(T("cancelation_failed_payment")));
        assertEquals("accepted", server.get("rides", paid).get("status").getAsString());
    }
}
