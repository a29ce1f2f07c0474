package com.peldafen.passenger.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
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

    private static String text(String name) {
        return Application.getSharedInstance().getString(name);
    }

    private JsonObject coupon(String type, long amount) {
        return server.addCoupon("C2" + UUID.randomUUID().toString().substring(0, 6), type, amount);
    }

    private static String prices(FragmentSummary summary) {
        return texts(summary.requireView().findViewById(R.id.vehicle_list));
    }

    /** taps a button of the coupon check dialog */
    private static void tapInCouponDialog(int id) {
        ((Button) ShadowDialog.getLatestDialog().findViewById(id)).performClick();
    }

    @Test
    public void couponValidForTheRideDateShowsTheDiscountAndIsBookedWithTheRide() throws Exception {
        Ride ride = preBooked();
        JsonObject c = coupon("fixed", 500);
        c.addProperty("endDate", DateTime.now().plusHours(3).toString());
        FragmentSummary summary = openSummary(ride, c.get("couponCode").getAsString());
        run("the coupon check", () -> dialogs().contains(text("coupon_applied")));
        run("the discount", () -> dialogs().isEmpty() && prices(summary).contains("Fixed price\n€10.00"));
        assertTrue(server.lastRequest("GET", "coupon").query.contains("requestedDate="));

        ((RecyclerView) summary.requireView().findViewById(R.id.vehicle_list)).getChildAt(1).performClick();
        choosePayment(summary, "cash_in_cab");
        click(summary, R.id.book_button);
        run("the active ride", () -> current() instanceof ActiveRideFragment);
        JsonObject booked = server.get("rides", ride.getId());
        assertEquals(c.get("id").getAsString(), booked.get("couponId").getAsString());
        assertEquals("500", booked.get("couponDiscount").getAsString());
        assertEquals("1000", booked.get("amount").getAsString());
    }

    @Test
    public void couponEndedBeforeTheRideDateIsRefusedAndTheRideBooksWithout() throws Exception {
        Ride ride = preBooked(); // two hours ahead: the coupon is valid now but not then
        JsonObject c = coupon("percentage", 1000);
        c.addProperty("endDate", DateTime.now().plusHours(1).toString());
        FragmentSummary summary = openSummary(ride, c.get("couponCode").getAsString());
        run("the refusal", () -> dialogs().contains(text("coupon_ended")));

        tapInCouponDialog(R.id.continue_booking); // book_without_coupon
        run("the dialog closes", () -> dialogs().isEmpty());
        assertTrue(prices(summary), prices(summary).contains("Fixed price\n€15.00"));
        assertTrue(!summary.getMCouponActive());
    }

    @Test
    public void expiredCouponShowsItsMessageAndBackToPromotionsOpensTheList() throws Exception {
        Ride ride = preBooked();
        JsonObject c = coupon("fixed", 500);
        c.addProperty("expiresAt", DateTime.now().minusDays(1).toString());
        FragmentSummary summary = openSummary(ride, c.get("couponCode").getAsString());
        run("the refusal", () -> dialogs().contains(text("coupon_expired")) && dialogs().contains(text("back_to_promotions")));

        tapInCouponDialog(R.id.cancel); // back_to_promotions
        run("the promotions list", () -> current() instanceof FragmentPromotionOverview && current().getView() != null);
        assertEquals(View.VISIBLE, current().requireView().getVisibility());
    }
}
