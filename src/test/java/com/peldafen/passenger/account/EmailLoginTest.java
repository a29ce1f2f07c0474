/*
 * Each test adds its own user to the backend server, with an address built from a number
 * Flow.newPhone has not handed out yet, so tests do not share accounts. The tests then drive
 * LoginActivity's e-mail screens by typing and clicking. They wait, with the clock running, for a
 * dialog, a screen or a started activity. Finally they check the stored prefs or the requests the
 * server recorded.
 */
package com.peldafen.passenger.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.ForgotPasswordFragment;
import com.peldafen.passenger.fragments.LoginEmailFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import org.junit.Test;

/** Jobs 2, 3 and 6: log in with e-mail and password, reset the password, verify the number of an unverified login. */
public class EmailLoginTest extends AppTest {

    @Test
    public void logsInWithEmailAndPassword() {
        String email = "mail" + Flow.newPhone() + "@example.com";
        // The fourth argument is true here and false in the unverified-number test, so this user
        // needs no SMS step.
        JsonObject user = server.addUser(email, "secret1", Flow.e164(Flow.newPhone()), true, false);
        // The password typed is "secret2", which is not the stored "secret1", so the first attempt
        // must fail.
        LoginActivity activity = Flow.openEmailLogin(email, "secret2");
        click(shown(activity), R.id.login_email_button);
        awaitDialog(text("failed_login"));
        // The dialog is closed before typing the right password, so the next awaitDialog or
        // started activity is not confused with this one.
        dismissDialog();

        type(shown(activity), R.id.login_email_password, "secret1");
        click(shown(activity), R.id.login_email_button);
        Flow.awaitStarted(activity, MainActivity.class);
        // A successful login stores the server's id for the user as the current user.
        assertEquals(user.get("id").getAsString(), Application.getPrefString(R.string.shared_pref_current_user_id, null));
        assertNotNull(token());
    }

    @Test
    public void aFailedLanguageUpdateStillLogsIn() {
        String email = "lang" + Flow.newPhone() + "@example.com";
        // A language is set on the stored user so the login has one to update.
        server.addUser(email, "secret1", Flow.e164(Flow.newPhone()), true, false).addProperty("language", "NL");
        LoginActivity activity = Flow.openEmailLogin(email, "secret1");
        // The fault is queued before the click because the language update follows the login
        // straight away. The test passes only if MainActivity starts despite it.
        server.failNext("PATCH", "users/", 0); // the device's language doesn't reach the profile: a network error
        click(shown(activity), R.id.login_email_button);
        Flow.awaitStarted(activity, MainActivity.class);
    }

    @Test
    public void anUnverifiedNumberIsVerifiedByItsSmsCodeBeforeMain() {
        String phone = Flow.e164(Flow.newPhone());
        String email = "unverified" + phone.substring(1) + "@example.com";
        JsonObject user = server.addUser(email, "secret1", phone, false, false);
        LoginActivity activity = Flow.openEmailLogin(email, "secret1");
        click(shown(activity), R.id.login_email_button);

        ValidatePhoneNumberFragment validate = awaitShown(activity, ValidatePhoneNumberFragment.class);
        await("the SMS code", () -> server.smsCode(phone) != null);
        // "0000" is taken to be wrong, so the wrong-code dialog must appear before the real code
        // is typed.
        type(validate, R.id.validate_code, "0000");
        click(validate, R.id.validate_button);
        awaitDialog(text("error_wrong_code"));
        dismissDialog();
        type(validate, R.id.validate_code, server.smsCode(phone));
        click(validate, R.id.validate_button);

        Flow.awaitStarted(activity, MainActivity.class);
        assertTrue(user.get("phoneVerified").getAsBoolean());
        // The verify path ends with the code, so comparing the whole path also checks that the
        // code sent was the server's.
        assertEquals("users/" + user.get("id").getAsString() + "/verifyPhone/" + server.smsCode(phone),
                server.lastRequest("POST", "users/" + user.get("id").getAsString() + "/verifyPhone").path);
    }

    @Test
    public void resetsThePasswordOfAKnownAddress() {
        String email = "reset" + Flow.newPhone() + "@example.com";
        server.addUser(email, "secret1", null, true, false);
        // The address has no valid form and the password is empty. The forgot-password screen must
        // take the address over as typed.
        LoginActivity activity = Flow.openEmailLogin("reset-at-example", "");
        click(shown(activity), R.id.login_forgot_password);
        ForgotPasswordFragment forgot = awaitShown(activity, ForgotPasswordFragment.class);
        assertEquals("reset-at-example", text(forgot, R.id.forgot_password_email));

        click(forgot, R.id.forgot_password_button);
        // This message comes from Android resources, while the others come from the app's
        // translation keys through text().
        awaitDialog(activity.getString(R.string.error_invalid_email));
        dismissDialog();
        // Putting "nobody" in front of a known address gives one with no user, so the answer is
        // user_not_found.
        type(forgot, R.id.forgot_password_email, "nobody" + email);
        click(forgot, R.id.forgot_password_button);
        awaitDialog(text("user_not_found"));
        dismissDialog();

        type(forgot, R.id.forgot_password_email, email);
        click(forgot, R.id.forgot_password_button);
        awaitDialog(text("pasword_reset_successful"));
        assertNotNull(server.userByEmail(email).get("_resetRequested"));
        dismissDialog();
        // Closing the success dialog returns to the e-mail login.
        awaitShown(activity, LoginEmailFragment.class);
    }
}
