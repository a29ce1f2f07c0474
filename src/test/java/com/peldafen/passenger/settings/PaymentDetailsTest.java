/*
 * Checks the four payment detail screens against records seeded directly on the test server.
 * details opens a screen from its list row, renames it, switches it to default, saves, and checks
 * the server label, the stored default and the list's default marker before reopening the screen.
 * removes confirms the deletion and checks that the server record and the stored default are both
 * gone. One test runs all four types in turn on one activity, so each removal clears the default
 * set in the step before it; the other makes one DELETE fail and checks the record and the screen
 * stay.
 */
package com.peldafen.passenger.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.IdealDetailFragment;
import com.peldafen.passenger.fragments.OnAccountDetailsFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.PaypalDetailFragment;

import org.junit.Test;

/** Jobs 33 and 34: the details of a card, an iDEAL account, an on-account debtor and a PayPal account. */
public class PaymentDetailsTest extends SettingsTestBase {

    @Test
    public void eachDetailScreenChangesTheLabelSetsTheDefaultAndRemoves() throws Exception {
        login();
        // Each record's id is read from the server's reply so it can be found later on the server
        // and in the stored default.
        String card = addData(CARD, "{\"card\":{\"brand\":\"visa\",\"number\":\"1111\",\"holderName\":\"A. Tester\","
                + "\"expiryMonth\":\"12\",\"expiryYear\":\"30\"},\"label\":\"Work card\"}").get("id").getAsString();
        String bank = addData(IDEAL, "{\"bank\":{\"bankName\":\"ING\",\"iban\":\"NL91INGB0001234567\",\"holderName\":\"A. Tester\"},\"label\":\"Household\"}").get("id").getAsString();
        String debtor = addData(ON_ACCOUNT, "{\"debtor\":{\"code\":\"PELDA01\",\"name\":\"Peldafen B.V.\"},\"status\":\"accepted\"}").get("id").getAsString();
        String paypal = addData("5e1000000000000000000007", "{\"paypal\":{\"email\":\"pay@test.example\"}}").get("id").getAsString();
        open(R.id.nav_drawer_payment);
        awaitShown(activity, PaymentSettingsFragment.class);

        // The card row masks the number, so it is found by its last four digits.
        Fragment details = details("**** **** **** 1111", CreditcardDetailFragment.class, card);
        String shown = texts(details.requireView());
        // Expiry month 12 and year 30 must show together as 12/30.
        assertTrue(shown, shown.contains("A. Tester") && shown.contains("12/30"));
        removes(details, card);
        removes(details("NL91INGB0001234567", IdealDetailFragment.class, bank), bank);
        removes(details("Peldafen B.V.", OnAccountDetailsFragment.class, debtor), debtor);
        removes(details("pay@test.example", PaypalDetailFragment.class, paypal), paypal);
    }

    @Test
    public void aFailedRemoveKeepsTheBankAndSaysSo() throws Exception {
        login();
        String bank = addData(IDEAL, "{\"bank\":{\"bankName\":\"ING\",\"iban\":\"NL91INGB0001234567\",\"holderName\":\"A. Tester\"}}").get("id").getAsString();
        open(R.id.nav_drawer_payment);
        awaitShown(activity, PaymentSettingsFragment.class);
        tapRow(paymentList(), "NL91INGB0001234567");
        IdealDetailFragment details = awaitShown(activity, IdealDetailFragment.class);
        // The next DELETE on paymentData fails with a network error until clearFaults is called.
        server.failNext("DELETE", "paymentData/", 0);
        click(details, R.id.remove_container);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        run("the delete", () -> server.lastRequest("DELETE", "paymentData/") != null);
        // Faults are cleared only after the failed request has been seen, so no later call is hit.
        server.clearFaults();
        awaitDialog(text("unknown_error"));
        // Both the record and the same details screen instance must remain after the failure.
        assertTrue(server.get("paymentData", bank) != null && shown(activity) == details);
    }

    /** opens the row's details, saves a new label and sets the default there; then opens them again and returns them */
    <T extends Fragment> T details(String row, Class<T> type, String id) {
        tapRow(paymentList(), row);
        T details = awaitShown(activity, type);
        // The new label contains the id, so each type's label is distinct and can be checked on
        // the server.
        type(details, R.id.description, "Renamed " + id);
        ((CompoundButton) details.requireView().findViewById(R.id.is_default_switch)).setChecked(true);
        // Turning on the switch writes the default at once, before any save; the stored JSON must
        // hold this record's id under the bundle id key.
        JsonObject def = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""), JsonObject.class);
        assertEquals(id, def.get(activity.getString(R.string.bundle_paymentdata_id)).getAsString());
        // The card screen's save button has a different view id from the other three screens.
        click(details, type == CreditcardDetailFragment.class ? R.id.button2 : R.id.button);
        awaitShown(activity, PaymentSettingsFragment.class);
        assertEquals("Renamed " + id, server.get("paymentData", id).getAsJsonObject("data").get("label").getAsString());
        String rows = rows(paymentList());
        assertTrue(rows, rows.contains("Default payment method"));
        tapRow(paymentList(), rows.contains(row) ? row : "Renamed " + id); // a PayPal row shows its label instead of the address
        return awaitShown(activity, type);
    }

    void removes(Fragment details, String id) {
        // The default set in details must still show as checked on the reopened screen.
        assertTrue(((CompoundButton) details.requireView().findViewById(R.id.is_default_switch)).isChecked());
        click(details, R.id.remove_container);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitShown(activity, PaymentSettingsFragment.class);
        assertEquals(null, server.get("paymentData", id));
        // Removing the default record must also drop its id from the stored default.
        assertFalse(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").contains(id));
    }
}
