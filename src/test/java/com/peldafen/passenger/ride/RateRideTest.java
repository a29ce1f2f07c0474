package com.peldafen.passenger.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.RateFragment;

import org.junit.Test;

/** Job 24: a completed ride without a rating asks for one; stars and comment are sent, none asks for stars. */
public class RateRideTest extends RideTestBase {

    /** the rating form, which the ride data opens in the activity's fragments, over the ride screen's data_container */
    static RateFragment awaitForm(MainActivity main, String what) {
        run(what, () -> main.getSupportFragmentManager().findFragmentById(R.id.data_container) instanceof RateFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.data_container).isResumed());
        return (RateFragment) main.getSupportFragmentManager().findFragmentById(R.id.data_container);
    }

    @Test
    public void starsAndCommentAreSentAndNoStarsAsksForThem() throws Exception {
        String id = bookRide(1500, "completed");
        MainActivity main = openMain(null).get();
        ActiveRideFragment ride = openRide(main, id);
        RateFragment rate = awaitForm(main, "the rating form");

        click(rate, R.id.rate_ride_button);
        assertTrue(dialogText(), dialogText().contains(text("no_rating_msg")));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        ((RatingBar) rate.getView().findViewById(R.id.rate_ride_ratebar)).setRating(4);
        type(rate, R.id.rate_ride_note, "Friendly driver");
        click(rate, R.id.rate_ride_button);
        run("the thanks", () -> dialogText().contains(text("rating_send")));
        JsonObject body = server.lastBody("POST", "ratings").getAsJsonObject();
        assertEquals(4, body.get("score").getAsInt());
        assertEquals("Friendly driver", body.get("comment").getAsString());
        assertEquals(id, body.get("rideId").getAsString());
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        run("the ride data with its rating", () -> !(main.getSupportFragmentManager().findFragmentById(R.id.data_container) instanceof RateFragment)
                && ride.getView().findViewById(R.id.active_ride_rated).getVisibility() == View.VISIBLE);

        // the rating again: the form shows it and sends the change as an update
        click(ride, R.id.active_ride_rate);
        RateFragment again = awaitForm(main, "the filled form");
        RatingBar stars = again.getView().findViewById(R.id.rate_ride_ratebar);
        assertEquals(4, (int) stars.getRating());
        assertEquals("Friendly driver", text(again, R.id.rate_ride_note));
        stars.setRating(2);
        click(again, R.id.rate_ride_button);
        run("the update", () -> dialogText().contains(text("rating_updated")));
        JsonObject update = server.lastBody("PATCH", "ratings/").getAsJsonObject();
        assertEquals(2, update.get("score").getAsInt());
        assertEquals(2, server.all("ratings").stream().filter(r -> id.equals(r.get("rideId").getAsString())).findFirst().get().get("score").getAsInt());
    }
}
