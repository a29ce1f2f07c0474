/*
 * Covers iDEAL payment at booking, from the bank list to the polling payment page.
 * toThePaymentPage prebooks a ride, puts the address selection on the back stack, seeds an iDEAL
 * record, books the van with it and picks the first bank. The tests then advance the main looper
 * in steps to drive the page's polling of the payment. A capture found by the poll processes the
 * order, a cancel fails the payment, and a return link alone changes nothing. Pausing and resuming
 * leaves one poll per interval, and a failed poll is followed by another.
 */
package com.peldafen.passenger.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.FragmentAddressSelection;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;

import org.greenrobot.eventbus.EventBus;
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
        // The selection goes on the back stack under the address-selection name, so the summary
        // opened next is stacked on it.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, selection)
                .addToBackStack(activity.getString(R.string.backstack_address_selection)).commit();
        // Polling waits until the selection is both shown and resumed before the summary is opened
        // over it.
        run("the address selection", () -> shown(activity) == selection && selection.isResumed());
        addData(IDEAL, "{\"bank\":{\"bankName\":\"ING\",\"iban\":\"NL20INGB0001234567\",\"holderName\":\"T User\"},\"label\":\"ING\"}");
        bookVan(openSummary(activity, ride, null), IDEAL);

        ListView banks = awaitShown(activity, IdealBankSelectFragment.class).requireView().findViewById(R.id.ideal_banks_list);
        // The row view from the adapter is passed to the click, as a real tap would pass it.
        banks.performItemClick(banks.getAdapter().getView(0, null, banks), 0, 0);
        awaitShown(activity, IdealSetupFragment.class);
        return ride;
    }

    @Test
    public void capturedIdealPaymentIsFoundByThePollerAndTheOrderIsProcessed() throws Exception {
        Ride ride = toThePaymentPage();
        // first poll: no bank answer yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof IdealSetupFragment);
        // The payment is captured on the server between polls, so only the next poll can find it.
        server.completePayment(paymentOf(ride).get("id").getAsString(), true);
        // the next poll comes 15 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        awaitShown(activity, ActiveRideFragment.class);
        assertEquals("captured", paymentOf(ride).get("status").getAsString());
        // The last POST to orders must be the process call, made after the capture is found.
        assertTrue(server.lastRequest("POST", "orders/").path.endsWith("/process"));
    }

    @Test
    public void cancelledIdealPaymentShowsPaymentFailed() throws Exception {
        Ride ride = toThePaymentPage();
        View page = shown(activity).requireView();
        String texts = texts(page);
        // The page must show both the in-progress text and the cancel hint, together with the
        // visible poller ring.
        assertTrue(texts, texts.contains(text("payment_in_progress")) && texts.contains(text("user_cancelled_payment")));
        assertTrue(page.findViewById(R.id.payment_poller_icon_ring).isShown());
        click(shown(activity), R.id.poller_cancel);

        run("the failure", () -> dialogText().contains(text("payment_failed")));
        // Cancelling on the page also sets the payment on the server to canceled.
        assertEquals("canceled", paymentOf(ride).get("status").getAsString());
    }

    @Test
    public void aReturnLinkAloneDoesNotPayTheRide() throws Exception {
        Ride ride = toThePaymentPage();
        // what MainActivity posts for a passengerapp:// link, whoever fired it; the bank has not answered
        EventBus.getDefault().postSticky(new PaymentSetupCallbackEvent(Uri.parse("passengerapp://payment?authResult=AUTHORISED")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Waiting for all backend calls ensures any poll the event set off has finished before the
        // checks.
        await("the poll", AppTest::backendCallsAnswered);
        assertTrue(shown(activity) instanceof IdealSetupFragment);
        // The bank never answered, so the payment must not be captured from the link alone.
        assertNotEquals("captured", paymentOf(ride).get("status").getAsString());
    }

    @Test
    public void leavingAndReturningToThePaymentPageKeepsOnePollAtATime() throws Exception {
        toThePaymentPage();
        for (int i = 0; i < 3; i++) {
            // Each pause and resume may restart polling, so each round waits for its requests to
            // be answered.
            main.pause().resume();
            run("the poll", AppTest::backendCallsAnswered);
        }
        server.clearRequests();
        // Sixteen seconds span one 15-second interval, so exactly one payments request after
        // clearing means the resumes left no extra poller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        run("the next poll", AppTest::backendCallsAnswered);
        assertEquals(1, server.requests().stream().filter(r -> r.path.startsWith("payments/")).count());
    }

    @Test
    public void aFailedPollPollsAgain() throws Exception {
        Ride ride = toThePaymentPage();
        // The next payments GET fails with a network error, and polling must carry on after it.
        server.failNext("GET", "payments/", 0);
        server.clearRequests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        run("the failed poll", () -> server.lastRequest("GET", "payments/") != null);
        server.clearFaults();
        // After the capture, one more 15-second interval must find it and open the active ride.
        server.completePayment(paymentOf(ride).get("id").getAsString(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        awaitShown(activity, ActiveRideFragment.class);
    }
}
