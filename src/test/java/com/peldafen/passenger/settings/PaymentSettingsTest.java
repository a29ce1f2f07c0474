/*
 * Tests the payment settings list both from the drawer and while booking. The first test seeds
 * several records, checks which ones are listed, checks that a reused row view is rebound to its
 * own data, and makes cash the default through the row's dialog. The second reaches the settings
 * from the booking summary, applies a coupon through the coupon screen, picks cash, and checks
 * that the summary consumes the sticky events for the choice and the coupon.
 */
package com.peldafen.passenger.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.CouponFragment;
import com.peldafen.passenger.fragments.FragmentSummary;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;

import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.events.PaymentDataSelectedEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

/** Job 28: the payment settings list and the default; while booking, the coupon entry (job 35) and the choice go back to the summary. */
public class PaymentSettingsTest extends SettingsTestBase {

    @Test
    public void listsAndChoosesTheDefault() throws Exception {
        login();
        addData(IDEAL, "{\"bank\":{\"bankName\":\"ING\",\"iban\":\"NL91INGB0001234567\",\"holderName\":\"A. Tester\"},\"label\":\"Household\"}");
        // A pending debtor is seeded so the list can be shown to leave out debtors that are not
        // yet accepted.
        addData(ON_ACCOUNT, "{\"debtor\":{\"code\":\"WAIT01\",\"name\":\"Waiting Company B.V.\"},\"status\":\"pending\"}");
        // An iDEAL record with empty data is seeded too, so the listing runs with a record that
        // has no bank details.
        addData(IDEAL, "{}");
        addData("5e1000000000000000000007", "{\"paypal\":{\"email\":\"pay@test.example\"}}");
        open(R.id.nav_drawer_payment);
        awaitShown(activity, PaymentSettingsFragment.class);
        ListView list = paymentList();
        String rows = rows(list);
        // Label and IBAN are separate texts on one row and rows joins them with a bar; the cash
        // row is listed without any seeded record.
        assertTrue(rows, rows.contains("Household|NL91INGB0001234567") && rows.contains("Cash in the taxi"));
        // the PayPal row's view, recycled for the bank account, shows its IBAN again
        int paypal = 0, bank = 0;
        // Each row's position is found by its text, giving a PayPal row view to reuse below.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = texts(list.getAdapter().getView(i, null, list));
            if (row.contains("pay@test.example")) paypal = i;
            if (row.contains("NL91INGB0001234567")) bank = i;
        }
        View recycled = list.getAdapter().getView(paypal, null, list);
        assertEquals(texts(list.getAdapter().getView(bank, null, list)), texts(list.getAdapter().getView(bank, recycled, list)));
        assertFalse("a pending debtor is not listed:\n" + rows, rows.contains("Waiting"));

        tapRow(list, "Cash in the taxi");
        String dialog = dialogText();
        // The negative button of the cash dialog sets the default; the dialog text is kept for the
        // failure message.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The stored default is JSON, so the cash id is matched together with its quotes.
        run("the default (dialog: " + dialog + ")", () -> Application.getPrefString(R.string.shared_pref_default_paymentmethod, "")
                .contains('"' + CASH + '"'));
    }

    @Test
    public void whileBookingTheCouponAndTheChoiceGoBackToTheSummary() throws Exception {
        // open(0) starts MainActivity without a drawer item, and the summary is opened on a draft
        // ride.
        FragmentSummary summary = openSummary(open(0), draftRide(), null);
        click(summary, R.id.payment_method);
        PaymentSettingsFragment settings = awaitShown(activity, PaymentSettingsFragment.class);
        // On this path from the summary the add-coupon row must be visible.
        View row = settings.requireView().findViewById(R.id.add_coupon);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();

        CouponFragment coupon = awaitShown(activity, CouponFragment.class);
        EditText code = coupon.requireView().findViewById(R.id.code);
        code.requestFocus();
        code.setText("nosuch");
        click(coupon, R.id.button_validate);
        // An unknown code is refused with a dialog, and the same field is then reused for the
        // valid code.
        run("the refusal", () -> dialogText().contains("This coupon is not available."));
        dismissDialog();
        code.requestFocus();
        code.setText("fiveoff");
        click(coupon, R.id.button_validate);
        // A valid code shows the bottom container with the discount and its use button.
        run("the discount", () -> coupon.requireView().findViewById(R.id.bottom_container).getVisibility() == View.VISIBLE);
        click(coupon, R.id.button_use);

        settings = awaitShown(activity, PaymentSettingsFragment.class);
        TextView couponCode = settings.requireView().findViewById(R.id.coupon_code);
        // The code comes back in upper case, FIVEOFF from fiveoff, followed by a separator and
        // more text.
        run("the coupon on the payment screen", () -> couponCode.getText().toString().startsWith("FIVEOFF - "));
        tapRow(paymentList(), "Cash in the taxi");
        run("back on the summary", () -> shown(activity) == summary && summary.isResumed());
        // the summary takes both (its handlers remove the sticky events)
        run("the summary to take the choice and the coupon", () -> EventBus.getDefault().getStickyEvent(PaymentDataSelectedEvent.class) == null
                && EventBus.getDefault().getStickyEvent(CouponEvent.class) == null);
    }
}
