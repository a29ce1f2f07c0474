package com.peldafen.passenger.ride;

import static com.peldafen.passenger.ride.RideSupport.T;
import static com.peldafen.passenger.ride.RideSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.RateFragment;

import org.junit.Test;

/** Job 24: a completed ride without a rating asks for one; stars and comment are sent, none asks for stars. */
public class RateRideTest extends RideTestBase {

    @Test
    public void starsAndCommentAreSentAndNoStarsAsksForThem() throws Exception {
        String id = rides.bookRide(1500);
        server.setRideStatus(id, "completed");
        MainActivity main = rides.openMain();
        ActiveRideFragment ride = RideSupport.tap(main, RideSupport.overview(main, id), id);
        // the ride data opens the form in the activity's fragments, over the ride screen's data_container
        run("the rating form", () -> main.getSupportFragmentManager().findFragmentById(R.id.data_container) instanceof RateFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.data_container).isResumed());
        RateFragment rate = (RateFragment) main.getSupportFragmentManager().findFragmentById(R.id.data_container);

        rate.getView().findViewById(R.id.rate_ride_button).performClick();
        assertTrue(dialogText(), dialogText().contains(T("no_rating_msg")));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        ((RatingBar) rate.getView().findViewById(R.id.rate_ride_ratebar)).setRating(4);
        ((EditText) rate.getView().findViewById(R.id.rate_ride_note)).setText("Friendly driver");
        rate.getView().findViewById(R.id.rate_ride_button).performClick();
        run("the thanks", () -> dialogText().contains(T("rating_send")));
        JsonObject body = server.lastBody("POST", "ratings").getAsJsonObject();
        assertEquals(4, body.get("score").getAsInt());
        assertEquals("Friendly driver", body.get("comment").getAsString());
        assertEquals(id, body.get("rideId").getAsString());
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        run("the ride data with its rating", () -> !(main.getSupportFragmentManager().findFragmentById(R.id.data_container) instanceof RateFragment)
                && ride.getView().findViewById(R.id.active_ride_rated).getVisibility() == View.VISIBLE);

        // the rating again: the form shows it and sends the change as an update
        ride.getView().findViewById(R.id.active_ride_rate).performClick();
        run("the filled form", () -> main.getSupportFragmentManager().findFragmentById(R.id.data_container) instanceof RateFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.data_container).isResumed());
        RateFragment again = (RateFragment) main.getSupportFragmentManager().findFragmentById(R.id.data_container);
        RatingBar stars = again.getView().findViewById(R.id.rate_ride_ratebar);
        assertEquals(4, (int) stars.getRating());
        assertEquals("Friendly driver", ((EditText) again.getView().findViewById(R.id.rate_ride_note)).getText().toString());
        stars.setRating(2);
        again.getView().findViewById(R.id.rate_ride_button).performClick();
        run("the update", () -> dialogText().contains(T("rating_updated")));
        JsonObject update = server.lastBody("PATCH", "ratings/").getAsJsonObject();
        assertEquals(2, update.get("score").getAsInt());
        assertEquals(2, server.all("ratings").stream().filter(r -> id.equals(r.get("rideId").getAsString())).findFirst().get().get("score").getAsInt());
    }
}
