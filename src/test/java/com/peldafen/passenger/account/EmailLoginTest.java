package com.peldafen.passenger.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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

    private static LoginActivity openEmailLogin(String email, String password) {
        LoginActivity activity = Flow.openLogin();
        Flow.click(activity, R.id.email_container);
        Flow.awaitShown(activity, LoginEmailFragment.class);
        Flow.type(activity, R.id.login_email, email);
        Flow.type(activity, R.id.login_email_password, password);
        return activity;
    }

    private static String text(String key) {
        return Application.getSharedInstance().getString(key);
    }

    @Test
    public void logsInWithEmailAndPassword() {
        String email = "mail" + Flow.newPhone() + "@example.com";
        JsonObject user = server.addUser(email, "secret1", Flow.e164(Flow.newPhone()), true, false);
        LoginActivity activity = openEmailLogin(email, "secret2");
        Flow.click(activity, R.id.login_email_button);
        Flow.awaitDialog(text("failed_login"));
        Flow.dismissDialog();

        Flow.type(activity, R.id.login_email_password, "secret1");
        Flow.click(activity, R.id.login_email_button);
        Flow.awaitStarted(activity, MainActivity.class);
        assertEquals(user.get("id").getAsString(), Application.getPrefString(R.string.shared_pref_current_user_id, null));
        assertNotNull(Application.getPrefString(R.string.property_access_token, null));
    }

    @Test
    public void anUnverifiedNumberIsVerifiedByItsSmsCodeBeforeMain() {
        String phone = Flow.e164(Flow.newPhone());
        String email = "unverified" + phone.substring(1) + "@example.com";
        JsonObject user = server.addUser(email, "secret1", phone, false, false);
        LoginActivity activity = openEmailLogin(email, "secret1");
        Flow.click(activity, R.id.login_email_button);

        Flow.awaitShown(activity, ValidatePhoneNumberFragment.class);
        await("the SMS code", () -> server.smsCode(phone) != null);
        Flow.type(activity, R.id.validate_code, "0000");
        Flow.click(activity, R.id.validate_button);
        Flow.awaitDialog(text("error_wrong_code"));
        Flow.dismissDialog();
        Flow.type(activity, R.id.validate_code, server.smsCode(phone));
        Flow.click(activity, R.id.validate_button);

        Flow.awaitStarted(activity, MainActivity.class);
        assertTrue(user.get("phoneVerified").getAsBoolean());
        assertEquals("users/" + user.get("id").getAsString() + "/verifyPhone/" + server.smsCode(phone),
                server.lastRequest("POST", "users/" + user.get("id").getAsString() + "/verifyPhone").path);
    }

    @Test
    public void resetsThePasswordOfAKnownAddress() {
        String email = "reset" + Flow.newPhone() + "@example.com";
        server.addUser(email, "secret1", null, true, false);
        LoginActivity activity = openEmailLogin("reset-at-example", "");
        Flow.click(activity, R.id.login_forgot_password);
        Flow.awaitShown(activity, ForgotPasswordFragment.class);
        assertEquals("reset-at-example", ((TextView) activity.findViewById(R.id.forgot_password_email)).getText().toString());

        Flow.click(activity, R.id.forgot_password_button);
        Flow.awaitDialog(activity.getString(R.string.error_invalid_email));
        Flow.dismissDialog();
        Flow.type(activity, R.id.forgot_password_email, "nobody" + email);
        Flow.click(activity, R.id.forgot_password_button);
        Flow.awaitDialog(text("user_not_found"));
        Flow.dismissDialog();

        Flow.type(activity, R.id.forgot_password_email, email);
        Flow.click(activity, R.id.forgot_password_button);
        Flow.awaitDialog(text("pasword_reset_successful"));
        assertNotNull(server.userByEmail(email).get("_resetRequested"));
        Flow.dismissDialog();
        Flow.awaitShown(activity, LoginEmailFragment.class);
    }
}
