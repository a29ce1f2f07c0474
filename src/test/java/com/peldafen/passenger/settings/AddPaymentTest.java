/*
 * Drives the add-payment flow through MainActivity for each payment kind and checks both the
 * screens and the records the test server holds. addScreen reaches the add screen through the
 * drawer and the list footer, and openAdd taps one container on it. The iDEAL and PayPal tests
 * then read the new payment data id from the server, let adyenReturns deliver the browser's return
 * link, and check whether the record survives. The on-account test runs an unknown code, an
 * accepted code and a duplicate in one sequence, because the duplicate needs the accepted debtor
 * already stored.
 */
package com.peldafen.passenger.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.OnAccountRequestFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.PaypalSetupFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Jobs 29-32: adding a Stripe card, iDEAL, PayPal and on-account payment from the payment settings. */
public class AddPaymentTest extends SettingsTestBase {

    /** payment settings from the drawer, then the footer's add button; taps the button of the container once it shows */
    void openAdd(int container) throws Exception {
        // addScreen has already waited until the container is visible, so this tap never lands on
        // a hidden view.
        click(addScreen(container), container);
    }

    /** payment settings from the drawer, then the footer's add button: the add screen once it shows the container */
    AddPaymentDataFragment addScreen(int container) throws Exception {
        // open logs a fresh user in only when userId is still null, so tests that first change the
        // stored user call login themselves and open reuses that user.
        open(R.id.nav_drawer_payment);
        awaitShown(activity, PaymentSettingsFragment.class);
        // The add button sits in the list's footer, so it is found through the list, which
        // paymentList hands back only once its adapter is set.
        paymentList().findViewById(R.id.add_payment_method).performClick();
        AddPaymentDataFragment add = awaitShown(activity, AddPaymentDataFragment.class);
        // The add screen makes its containers visible after it is shown; polling for this one
        // keeps the caller's click from racing that.
        run("the add button", () -> add.requireView().findViewById(container).getVisibility() == View.VISIBLE);
        return add;
    }

    /** the Adyen return as the browser hands it to the app: MainActivity's scheme filter, then onNewIntent */
    void adyenReturns(String authResult) {
        // authResult carries the outcome the app reacts to: AUTHORISED keeps the payment data,
        // while another value such as REFUSED has it deleted, as the two iDEAL tests check.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("passengerapp://payment?authResult=" + authResult));
        back.setPackage(activity.getPackageName());
        // Resolving the intent first checks that the manifest's filter routes this scheme to
        // MainActivity, which calling newIntent directly would otherwise bypass.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        controller.newIntent(back);
        // Two seconds of main-looper time let the posted callback and the backend calls it starts
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void stripeCardRunsToTheEmptyCardList() throws Exception {
        openAdd(R.id.creditcard_container_stripe);
        // the billing stand-in's card list comes back without a card: nothing is stored, the screen stays
        assertTrue(shown(activity) instanceof AddPaymentDataFragment);
        assertNull(com.peldafen.passenger.base.Application.getPrefString(R.string.shared_pref_stripe_default, null));
    }

    @Test
    public void idealAuthorisedKeepsThePaymentData() throws Exception {
        String pd = idealUpToTheAdyenPage();
        // The record gets bank data before the return link arrives, so the reloaded list has an
        // IBAN to show for the new row.
        server.get("paymentData", pd).add("data", JsonParser.parseString(
                "{\"bank\":{\"bankName\":\"ING\",\"iban\":\"NL91INGB0001234567\",\"holderName\":\"A. Tester\"}}"));
        adyenReturns("AUTHORISED");
        awaitShown(activity, PaymentSettingsFragment.class);
        run("the new bank row", () -> rows(paymentList()).contains("NL91INGB0001234567"));
        // After an authorised return the record the app created before opening the page must still
        // be on the server.
        assertTrue(server.get("paymentData", pd) != null);
    }

    @Test
    public void idealNotAuthorisedRemovesThePaymentData() throws Exception {
        String pd = idealUpToTheAdyenPage();
        adyenReturns("REFUSED");
        // After a refused return the app deletes that record; polling waits because the DELETE is
        // asynchronous.
        run("the delete", () -> server.get("paymentData", pd) == null);
        awaitShown(activity, PaymentSettingsFragment.class);
    }

    /** iDEAL from the add screen: the dialog, the first bank, then the Adyen page in the browser; returns the payment data id */
    String idealUpToTheAdyenPage() throws Exception {
        openAdd(R.id.ideal_container);
        // Choosing iDEAL first shows a confirmation dialog, and its yes button leads on to the
        // bank list.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yes).performClick();
        IdealBankSelectFragment banks = awaitShown(activity, IdealBankSelectFragment.class);
        ListView list = banks.requireView().findViewById(R.id.ideal_banks_list);
        // The first bank is picked; its issuer id must then appear, non-empty, among the page's
        // query parameters.
        list.performItemClick(null, 0, 0);
        awaitShown(activity, IdealSetupFragment.class);
        // The setup screen follows the creation of the payment data, so the user's newest record
        // is the one the page refers to.
        String pd = lastDataId();
        // The next started activity is the browser intent the app fired for the payment page.
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("live.adyen.com", page.getHost());
        assertEquals("ideal", page.getQueryParameter("brandCode"));
        // merchantReference ties the page to the stored record, the same id whose fate the return
        // link later decides.
        assertEquals(pd, page.getQueryParameter("merchantReference"));
        assertEquals("RECURRING", page.getQueryParameter("recurringContract"));
        assertEquals("1", page.getQueryParameter("paymentAmount"));
        // The plus-sign test has no assertion of its own and relies on this equality with its
        // altered e-mail address.
        assertEquals(email, page.getQueryParameter("shopperEmail"));
        assertFalse(page.getQueryParameter("issuerId").isEmpty());
        assertFalse(page.getQueryParameter("merchantSig").isEmpty());
        return pd;
    }

    @Test
    public void idealPageKeepsAPlusInTheEmail() throws Exception {
        // login runs first so that userId exists for loading and rewriting the stored user; open
        // then skips its own login.
        login();
        User user = Application.snappyDB.get(userId, User.class);
        // The assignment also updates the email field that the helper's shopperEmail check
        // compares against.
        user.setEmail(email = "plus+" + email);
        Application.snappyDB.put(userId, user);
        idealUpToTheAdyenPage();
    }

    @Test
    public void paypalSavedAfterLeavingTheApp() throws Exception {
        // Only the container is clicked, without waiting for the setup screen, so the activity is
        // torn down right after the tap.
        addScreen(R.id.paypal_adyen_container).requireView().findViewById(R.id.paypal_adyen_container).performClick();
        controller.pause().stop().destroy();
        // The payment data must still reach the server after the activity is destroyed, and
        // exactly one record for this user is expected.
        await("the saved data", AppTest::backendCallsAnswered);
        assertEquals(1, server.all("paymentData").stream().filter(p -> userId.equals(p.get("userId").getAsString())).count());
    }

    @Test
    public void paypalThroughAdyen() throws Exception {
        openAdd(R.id.paypal_adyen_container);
        PaypalSetupFragment setup = awaitShown(activity, PaypalSetupFragment.class);
        String pd = lastDataId();
        // The PayPal row shows the e-mail from the record's data, so it is added before the return
        // link is delivered.
        server.get("paymentData", pd).add("data", JsonParser.parseString("{\"paypal\":{\"email\":\"pay@test.example\"}}"));
        adyenReturns("AUTHORISED");
        awaitShown(activity, PaymentSettingsFragment.class);
        run("the PayPal row", () -> rows(paymentList()).contains("pay@test.example"));
    }

    @Test
    public void onAccountRequest() throws Exception {
        openAdd(R.id.on_account_container);
        // An unknown code is refused with a dialog and leaves the request form open for the next
        // try.
        requestOnAccount("NOPE99");
        run("the unknown-code dialog", () -> dialogText().contains("No account was found"));
        dismissDialog();
        requestOnAccount("PELDA01");
        awaitShown(activity, PaymentSettingsFragment.class);
        run("the on-account row", () -> rows(paymentList()).contains("Peldafen B.V."));

        // The add screen is reached again through the list footer of the running activity, because
        // addScreen would open a new one.
        paymentList().findViewById(R.id.add_payment_method).performClick();
        click(awaitShown(activity, AddPaymentDataFragment.class), R.id.on_account_container);
        // The lower-case form of the accepted code must still be caught as a duplicate, so the
        // comparison ignores case.
        requestOnAccount("pelda01");
        run("the duplicate dialog", () -> dialogText().contains("already been added"));
    }

    @Test
    public void onAccountRequestWithoutAStoredCompany() throws Exception {
        login();
        // With the stored company removed, the request must still go through to the payment
        // settings.
        Application.removePref(R.string.shared_pref_company);
        openAdd(R.id.on_account_container);
        requestOnAccount("PELDA01");
        awaitShown(activity, PaymentSettingsFragment.class);
    }

    void requestOnAccount(String debtorCode) {
        // The form is awaited on every call, so the helper works both right after openAdd and
        // after a dialog has been dismissed.
        OnAccountRequestFragment request = awaitShown(activity, OnAccountRequestFragment.class);
        type(request, R.id.debtor_name, debtorCode);
        click(request, R.id.request_button);
    }
}
