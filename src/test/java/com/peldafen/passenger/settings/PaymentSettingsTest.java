package com.peldafen.passenger.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 28: the payment settings list, the default, deleting and handing a choice back while booking. */
public class PaymentSettingsTest extends SettingsTestBase {

    @Test
    public void listsChoosesDefaultAndDeletes() throws Exception {
        login();
        addData(IDEAL, "{\"bank\":{\"bankName\":\"ING\",\"iban\":\"NL91INGB0001234567\",\"holderName\":\"A. Tester\"},\"label\":\"Household\"}");
        addData(ON_ACCOUNT, "{\"debtor\":{\"code\":\"WAIT01\",\"name\":\"Waiting Company B.V.\"},\"status\":\"pending\"}");
        addData(IDEAL, "{}");
        String processing = addData("5e1000000000000000000006", "{}").get("id").getAsString();
        open(R.id.nav_drawer_payment);
        awaitScreen(PaymentSettingsFragment.class);
        ListView list = paymentList();
        String rows = rows(list);
        assertTrue(rows, rows.contains("Household|NL91INGB0001234567") && rows.contains("CASH_IN_CAB"));
        assertFalse("a pending on-account debtor is not listed:\n" + rows, rows.contains("Waiting"));

        tapRow(list, "CASH_IN_CAB");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JsonObject def = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""), JsonObject.class);
        assertEquals("5e1000000000000000000010", def.get(activity.getString(R.string.bundle_paymentdata_id)).getAsString());

        tapRow(list, "PROCESSING_PAYMENTDATA");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the delete", () -> server.get("paymentData", processing) == null && !rows(list).contains("PROCESSING"));
    }
}
