/*
 * Tests rating a completed ride. Opening the ride places RateFragment in the data_container, and
 * awaitForm waits for that. Sending with no stars only shows the no_rating_msg dialog. Sending
 * stars and a comment POSTs a rating, after which the ride data returns and is marked as rated.
 * Reopening the form shows the stored values and sends a change as a PATCH. The last two tests
 * leave the app while a rating request is outstanding, and require those backend calls to be
 * answered after the activity is destroyed.
 */
package com.peldafen.passenger.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.events.RideRateEvent;
import com.peldafen.passenger.fragments.RateFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Job 24: a completed ride without a rating asks for one; stars and comment are sent, none asks for stars. */
public class RateRideTest extends RideTestBase {

    /** the rating form, which the ride data opens in the activity's fragments, over the ride screen's data_container */
    static RateFragment awaitForm(MainActivity main, String what) {
        // The form counts as ready only once it is in data_container and resumed, so its view and
        // buttons exist before they are used.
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

        // No stars are set yet, so sending only brings up the no_rating_msg dialog.
        click(rate, R.id.rate_ride_button);
        assertTrue(dialogText(), dialogText().contains(text("no_rating_msg")));
        // Dismissing that dialog leaves the same form open, and it is filled in next.
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        ((RatingBar) rate.getView().findViewById(R.id.rate_ride_ratebar)).setRating(4);
        type(rate, R.id.rate_ride_note, "Friendly driver");
        click(rate, R.id.rate_ride_button);
        run("the thanks", () -> dialogText().contains(text("rating_send")));
        // The POST body carries the score, the comment and the ride id.
        JsonObject body = server.lastBody("POST", "ratings").getAsJsonObject();
        assertEquals(4, body.get("score").getAsInt());
        assertEquals("Friendly driver", body.get("comment").getAsString());
        assertEquals(id, body.get("rideId").getAsString());
        // Closing the thanks dialog must swap the form back for the ride data, which then shows
        // the rated marker.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        run("the ride data with its rating", () -> !(main.getSupportFragmentManager().findFragmentById(R.id.data_container) instanceof RateFragment)
                && ride.getView().findViewById(R.id.active_ride_rated).getVisibility() == View.VISIBLE);

        // the rating again: the form shows it and sends the change as an update
        click(ride, R.id.active_ride_rate);
        // The reopened form is filled from the stored rating: 4 stars and the earlier comment.
        RateFragment again = awaitForm(main, "the filled form");
        RatingBar stars = again.getView().findViewById(R.id.rate_ride_ratebar);
        assertEquals(4, (int) stars.getRating());
        assertEquals("Friendly driver", text(again, R.id.rate_ride_note));
        stars.setRating(2);
        click(again, R.id.rate_ride_button);
        run("the update", () -> dialogText().contains(text("rating_updated")));
        // The change goes as a PATCH under ratings/, with the new score of 2.
        JsonObject update = server.lastBody("PATCH", "ratings/").getAsJsonObject();
        assertEquals(2, update.get("score").getAsInt());
        // The server's stored rating for this ride now holds score 2.
        assertEquals(2, server.all("ratings").stream().filter(r -> id.equals(r.get("rideId").getAsString())).findFirst().get().get("score").getAsInt());
    }

    @Test
    public void aRatingAnsweredAfterLeavingTheAppIsKept() throws Exception {
        String id = bookRide(1500, "completed");
        ActivityController<MainActivity> main = openMain(null);
        openRide(main.get(), id);
        RateFragment rate = awaitForm(main.get(), "the rating form");
        ((RatingBar) rate.getView().findViewById(R.id.rate_ride_ratebar)).setRating(5);
        // The click is performed directly, and the activity is destroyed before the rating request
        // can be answered.
        rate.getView().findViewById(R.id.rate_ride_button).performClick();
        main.pause().stop().destroy();
        // The request must still reach the server after the activity is gone, carrying the ride
        // id.
        await("the rating", AppTest::backendCallsAnswered);
        assertEquals(id, server.lastBody("POST", "ratings").getAsJsonObject().get("rideId").getAsString());
    }

    @Test
    public void theRatingAnsweredAfterLeavingTheAppIsDropped() throws Exception {
        String id = bookRide(1500, "completed");
        // A rating is stored through the API beforehand, so the ride opens already marked as
        // rated.
        call(token(), "POST", "ratings", String.format("{\"rideId\":\"%s\",\"score\":4}", id));
        ActivityController<MainActivity> main = openMain(null);
        ActiveRideFragment ride = openRide(main.get(), id);
        run("the rating", () -> ride.getView().findViewById(R.id.active_ride_rated).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the map settles
        // as the rating form posts it when it closes: the ride data asks for the rating again
        EventBus.getDefault().postSticky(new RideRateEvent(id));
        // The activity is destroyed with the sticky event still pending; the test requires only
        // that the outstanding backend calls are answered afterwards.
        main.pause().stop().destroy();
        await("the rating", AppTest::backendCallsAnswered);
    }
}
