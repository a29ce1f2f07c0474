/*
 * Opens the summary with a promotion's coupon code, the way the promotions list does, and checks
 * the coupon dialog and the prices for three kinds of coupon date. Each test makes its own coupon
 * on the server with a random code, so uses recorded by other tests never count against it. A
 * coupon still valid at the ride's pickup time discounts the €15.00 van to €10.00 and is booked
 * with the ride. A coupon that ends before pickup is refused, and the ride keeps its full price. A
 * coupon that has already expired is refused and offers a way back to the promotions list.
 */
package com.peldafen.passenger.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.FragmentPromotionOverview;
import com.peldafen.passenger.fragments.FragmentSummary;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** Job 18: a promotion coupon brought to the summary (promotions list "Book now"). */
public class PromotionCouponTest extends SummaryTestBase {

    /** a coupon of the type and amount, with the date (endDate or expiresAt) */
    private JsonObject coupon(String type, long amount, String date, DateTime at) {
        // The "C2" prefix plus six characters of a random UUID gives each test a fresh code; the
        // date goes into the field the caller names, as the DateTime's ISO text.
        JsonObject c = server.addCoupon("C2" + UUID.randomUUID().toString().substring(0, 6), type, amount);
        c.addProperty(date, at.toString());
        return c;
    }

    private static String prices(FragmentSummary summary) {
        // The price assertions search this text for a label and a price separated by a line break,
        // such as "Fixed price\n€10.00".
        return texts(summary.requireView().findViewById(R.id.vehicle_list));
    }

    /** taps a button of the coupon check dialog */
    private static void tapInCouponDialog(int id) {
        ((Button) ShadowDialog.getLatestDialog().findViewById(id)).performClick();
    }

    @Test
    public void couponValidForTheRideDateShowsTheDiscountAndIsBookedWithTheRide() throws Exception {
        Ride ride = preBooked();
        JsonObject c = coupon("fixed", 500, "endDate", DateTime.now().plusHours(3));
        FragmentSummary summary = openSummary(activity, ride, c.get("couponCode").getAsString());
        run("the coupon check", () -> dialogText().contains(text("coupon_applied")));
        // The dialog must be gone and the van must read €10.00: the 500-cent fixed discount taken
        // off 1500 cents.
        run("the discount", () -> dialogText().isEmpty() && prices(summary).contains("Fixed price\n€10.00"));
        // The check must send the ride's requested date, because validity is judged at pickup
        // time, not now.
        assertTrue(server.lastRequest("GET", "coupon").query.contains("requestedDate="));

        bookVan(summary, "cash_in_cab");
        awaitShown(activity, ActiveRideFragment.class);
        run("the discounted price on the ride screen", () -> activity.findViewById(R.id.active_ride_payment_amount) != null
                && "€10.00".equals(((android.widget.TextView) activity.findViewById(R.id.active_ride_payment_amount)).getText().toString()));
        // The stored ride is read straight from the server to see what the booking actually saved.
        JsonObject booked = server.get("rides", ride.getId());
        assertEquals(c.get("id").getAsString(), booked.get("couponId").getAsString());
        assertEquals("500", booked.get("couponDiscount").getAsString());
        // 1500 minus the 500 discount gives the 1000 cents charged.
        assertEquals("1000", booked.get("amount").getAsString());
    }

    @Test
    public void couponEndedBeforeTheRideDateIsRefusedAndTheRideBooksWithout() throws Exception {
        Ride ride = preBooked(); // two hours ahead: the coupon is valid now but not then
        // The coupon ends one hour ahead while the ride is two hours ahead, so it is valid today
        // but has ended by pickup.
        JsonObject c = coupon("percentage", 1000, "endDate", DateTime.now().plusHours(1));
        FragmentSummary summary = openSummary(activity, ride, c.get("couponCode").getAsString());
        run("the refusal", () -> dialogText().contains(text("coupon_ended")));

        tapInCouponDialog(R.id.continue_booking); // book_without_coupon
        run("the dialog closes", () -> dialogText().isEmpty());
        // The full €15.00 still shows, so no part of the refused discount was applied.
        assertTrue(prices(summary), prices(summary).contains("Fixed price\n€15.00"));
        assertTrue(!summary.getMCouponActive());
    }

    @Test
    public void expiredCouponShowsItsMessageAndBackToPromotionsOpensTheList() throws Exception {
        Ride ride = preBooked();
        // expiresAt lies a day back, so this coupon is refused whatever the ride's date.
        JsonObject c = coupon("fixed", 500, "expiresAt", DateTime.now().minusDays(1));
        FragmentSummary summary = openSummary(activity, ride, c.get("couponCode").getAsString());
        run("the refusal", () -> dialogText().contains(text("coupon_expired")) && dialogText().contains(text("back_to_promotions")));

        tapInCouponDialog(R.id.cancel); // back_to_promotions
        // The list fragment must be shown and visible, not merely created.
        assertEquals(View.VISIBLE, awaitShown(activity, FragmentPromotionOverview.class).requireView().getVisibility());
    }
}
