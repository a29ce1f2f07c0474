/*
 * Each test opens LoginFragment's Google row, takes the activity-for-result that the row started,
 * and answers it with a GoogleSignInAccount as the sign-in result. A Google id the server knows
 * leads to MainActivity. An unknown one leads to the no-account dialog, the sign-up in
 * ValidateFBFragment, SMS verification and then PaymentSettingsFragment. The assertions read the
 * prefs, the bodies the server recorded and the user it stored.
 */
package com.peldafen.passenger.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Job 4: log in with Google; a Google account without a user completes its sign-up in ValidateFBFragment. */
public class GoogleLoginTest extends AppTest {

    /** LoginFragment's Google row, answered by the sign-in stand-in with the account */
    static LoginActivity signInWithGoogle(GoogleSignInAccount account) {
        LoginActivity activity = openLogin();
        click(shown(activity), R.id.google_container);
        // The click is expected to have started exactly this activity-for-result. Its intent is
        // needed to deliver the answer to the same request.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_OK with the account under "googleSignInAccount" makes the app go on as after a
        // successful sign-in.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        return activity;
    }

    @Test
    public void aKnownGoogleAccountLogsIn() {
        // The password is null, so this user can only log in through the Google id set next.
        JsonObject user = server.addUser("g" + Flow.newPhone() + "@example.com", null, Flow.e164(Flow.newPhone()), true, false);
        // This id equals the account id passed to the sign-in below, which is how the server finds
        // this user.
        user.addProperty("googleId", "google-" + user.get("id").getAsString());
        LoginActivity activity = signInWithGoogle(new GoogleSignInAccount("google-" + user.get("id").getAsString(), "id-token-1", null, "Known User"));
        Flow.awaitStarted(activity, MainActivity.class);
        assertEquals(user.get("id").getAsString(), Application.getPrefString(R.string.shared_pref_current_user_id, null));
        // The account's id token, not its id, is what the login body carries under google.token.
        assertEquals("id-token-1", server.lastBody("POST", "users/login").getAsJsonObject().getAsJsonObject("google").get("token").getAsString());
    }

    @Test
    public void aFailedLanguageUpdateStillLogsIn() {
        JsonObject user = server.addUser("lang" + Flow.newPhone() + "@example.com", null, Flow.e164(Flow.newPhone()), true, false);
        user.addProperty("googleId", "google-" + user.get("id").getAsString());
        user.addProperty("language", "NL");
        // The fault is queued before the sign-in because the login and the language update start
        // as soon as the result is delivered.
        server.failNext("PATCH", "users/", 0); // the device's language doesn't reach the profile: a network error
        LoginActivity activity = signInWithGoogle(new GoogleSignInAccount("google-" + user.get("id").getAsString(), "id-token-4", null, "Known User"));
        Flow.awaitStarted(activity, MainActivity.class);
    }

    @Test
    public void aFailedSignUpAndAFailedLoginAfterItShowTheError() {
        String phone = Flow.newPhone();
        LoginActivity activity = signInWithGoogle(new GoogleSignInAccount("google-" + phone, "id-token-5", "failed" + phone + "@example.com", "Greta van Dam"));
        awaitDialog(text("error_no_account"));
        // The positive button accepts making a new account.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ValidateFBFragment register = awaitShown(activity, ValidateFBFragment.class);
        type(register, R.id.register_phone_number, phone);
        click(register, R.id.terms_container);
        // The first fault fails the sign-up call itself.
        server.failNext("POST", "users", 0); // a network error at the sign-up
        click(register, R.id.register_continue);
        awaitDialog(text("unknown_error"));
        dismissDialog();
        // Any leftover faults are removed so that the retried sign-up passes. Then only its login
        // call fails, which must also show unknown_error.
        server.clearFaults();
        server.failNext("POST", "users/login", 0); // the sign-up passes, its login fails
        click(register, R.id.register_continue);
        awaitDialog(text("unknown_error"));
    }

    @Test
    public void aNewGoogleAccountSignsUpAndVerifiesItsNumber() {
        String phone = Flow.newPhone();
        String email = "google" + phone + "@example.com";
        LoginActivity activity = signInWithGoogle(new GoogleSignInAccount("google-" + phone, "id-token-2", email, "Greta van Dam"));
        awaitDialog(text("error_no_account"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        ValidateFBFragment register = awaitShown(activity, ValidateFBFragment.class);
        // The display name is split into first and last name. For a name of three words "A B C",
        // the first name is A and the last name is C, and the middle word is dropped. The e-mail
        // address is taken from the account.
        assertEquals("Greta Dam " + email, text(register, R.id.register_firstname) + " "
                + text(register, R.id.register_lastname) + " " + text(register, R.id.register_email));
        type(register, R.id.register_phone_number, phone);
        // Continuing before the terms row is tapped must show terms_not_accepted.
        click(register, R.id.register_continue); // terms not yet accepted
        awaitDialog(text("terms_not_accepted"));
        dismissDialog();
        click(register, R.id.terms_container);
        click(register, R.id.register_continue);

        ValidatePhoneNumberFragment validate = awaitShown(activity, ValidatePhoneNumberFragment.class);
        JsonObject stored = server.userByEmail(email);
        // The stored number is in international form: e164 turns "0612000123" into "+31612000123"
        // by dropping the leading 0 and adding +31.
        assertEquals("google google-" + phone + " " + Flow.e164(phone), stored.get("type").getAsString() + " "
                + stored.get("googleId").getAsString() + " " + stored.get("phoneNumber").getAsString());
        await("the SMS code", () -> server.smsCode(Flow.e164(phone)) != null);
        type(validate, R.id.validate_code, server.smsCode(Flow.e164(phone)));
        click(validate, R.id.validate_button);
        // A newly signed-up account goes on to the payment settings after verification, not to
        // MainActivity.
        awaitShown(activity, PaymentSettingsFragment.class);
        assertEquals(true, stored.get("phoneVerified").getAsBoolean());
    }
}
