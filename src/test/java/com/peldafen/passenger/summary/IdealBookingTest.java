package com.peldafen.passenger.summary;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.FragmentSummary;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;

import org.junit.Test;

/** Job 21: iDEAL at booking, the shopper cancels on the payment page. */
public class IdealBookingTest extends SummaryTestBase {
    @Test
    public void cancelledIdealPaymentShowsPaymentFailed() throws Exception {
        Ride ride = preBooked();
        server.addPaymentData(userId, "59cd1209cfba2b28a8b21639", JsonParser.parseString(
                "{\"bank\":{\"bankName\":\"ING\",\"iban\":\"NL20INGB0001234567\",\"holderName\":\"T User\"},\"label\":\"ING\"}").getAsJsonObject());
        FragmentSummary summary = openSummary(ride, null);
        ((RecyclerView) summary.requireView().findViewById(R.id.vehicle_list)).getChildAt(1).performClick();
        choosePayment(summary, "59cd1209cfba2b28a8b21639");
        click(summary, R.id.book_button);

        run("the bank list", () -> current() instanceof IdealBankSelectFragment && current().getView() != null);
        ListView banks = current().requireView().findViewById(R.id.ideal_banks_list);
        banks.performItemClick(banks.getAdapter().getView(0, null, banks), 0, 0);
        run("the payment page", () -> current() instanceof IdealSetupFragment && current().getView() != null);
        click(current(), R.id.poller_cancel);

        run("the failure", () -> dialogs().contains(Application.getSharedInstance().getString("payment_failed")));
        String status = null;
        for (com.google.gson.JsonObject p : server.all("payments"))
            if (ride.getOrderId().equals(p.get("orderId").getAsString())) status = p.get("status").getAsString();
        assertEquals("canceled", status);
    }
}
