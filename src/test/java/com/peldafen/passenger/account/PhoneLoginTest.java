/*
 * Drives the phone-number login through the real LoginActivity against the test server: the number
 * is typed, the app asks for an SMS, and the code the server recorded is typed back. requestCode
 * and enterCode are static so other tests, such as the blocked-user cases in SessionTest, can
 * reuse the same login steps. requestCode must run before enterCode, because it waits until the
 * validation screen holds the server's request id. Each test takes a fresh number from
 * Flow.newPhone, so users and SMS codes left on the server by earlier tests do not match.
 */
package com.peldafen.passenger.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.RegisterUserFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Jobs 1 and 5: log in with the phone number and the SMS code; an unknown number registers on the way. */
public class PhoneLoginTest extends AppTest {

    /** continue with the number, wait for the SMS and the app's request id */
    static String requestCode(LoginActivity activity, String phone, String e164) throws Exception {
        type(shown(activity), R.id.phone_number, phone);
        click(shown(activity), R.id.button_continue);
        // Typing the code is only possible once the validation screen is showing; its fragment is
        // kept because the request id is read from it.
        ValidatePhoneNumberFragment screen = awaitShown(activity, ValidatePhoneNumberFragment.class);
        // The screen keeps its request id in a private field, so reflection is the only way to see
        // when the phone-login answer has been stored. Entering the code before then would race
        // with that answer.
        Field requestId = ValidatePhoneNumberFragment.class.getDeclaredField("mVerifyRequestId");
        requestId.setAccessible(true);
        // The condition holds only once both the server has an SMS code for the number in
        // international form and the screen has its request id.
        await("the SMS code", () -> server.smsCode(e164) != null && get(requestId, screen) != null);
        return server.smsCode(e164);
    }

    /**
     * Reads a reflected field and turns the checked IllegalAccessException into a test failure, so
     * the await condition above can call it directly.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void enterCode(LoginActivity activity, String code) {
        type(shown(activity), R.id.validate_code, code);
        click(shown(activity), R.id.validate_button);
    }

    @Test
    public void logsInWithTheSmsCode() throws Exception {
        String phone = Flow.newPhone();
        // A user known only by its phone number, so the login below finds an existing account
        // rather than registering one.
        JsonObject user = server.addUser(null, null, Flow.e164(phone), false, false);
        LoginActivity activity = openLogin();
        String code = requestCode(activity, phone, Flow.e164(phone));

        // A wrong code first, to check the error dialog; the real code is entered after the dialog
        // is closed.
        enterCode(activity, "0000"); // codes are 1000..9999
        awaitDialog("The code is not correct.");
        dismissDialog();
        enterCode(activity, code);

        Flow.awaitStarted(activity, MainActivity.class);
        // The id stored as the current user must be the server's id for this number, which shows
        // the login chose the existing account.
        assertEquals(user.get("id").getAsString(), Application.getPrefString(R.string.shared_pref_current_user_id, null));
        assertNotNull(token());
        JsonObject mobile = server.lastBody("POST", "users/login").getAsJsonObject().getAsJsonObject("mobile");
        // Phone number and pin are joined into one string so a single assertion shows both values
        // when either differs.
        assertEquals(Flow.e164(phone) + " " + code, mobile.get("phoneNumber").getAsString() + " " + mobile.get("pin").getAsString());
        // The company is stored after MainActivity has started, so it is waited for rather than
        // read at once.
        await("the company", () -> Application.getPrefString(R.string.shared_pref_company, null) != null);
    }

    @Test
    public void refusesAnInvalidNumberAndTakesTheCountryOfTheFlagPicker() throws Exception {
        LoginActivity activity = openLogin();
        // Typed without a country prefix, the number is checked against the default region and
        // refused there.
        type(shown(activity), R.id.phone_number, "0470 12 34 56"); // a Belgian mobile number, not a Dutch one
        click(shown(activity), R.id.button_continue);
        awaitDialog(text("error_invalid_phonenumber_region"));
        dismissDialog();
        // No phone-login request may carry these digits, proving the refusal happened in the app
        // before any call.
        assertEquals(0, server.requests().stream().filter(r -> r.path.equals("users/phoneLogin")
                && r.body.contains("470123456")).count());

        click(shown(activity), R.id.phone_flag_container);
        // Index 1 of the flag picker's list is taken to be Belgium.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // BE
        // Choosing the country makes the field show the number in international form, which the
        // server then receives.
        await("the number in Belgian form", () -> "+32470123456".equals(text(shown(activity), R.id.phone_number)));
        dismissDialog();
        click(shown(activity), R.id.button_continue);
        awaitShown(activity, ValidatePhoneNumberFragment.class);
        await("the SMS", () -> server.smsCode("+32470123456") != null);
    }

    @Test
    public void anUnknownNumberRegistersAndLogsIn() throws Exception {
        String phone = Flow.newPhone();
        // The address is built from the fresh number so each run registers a new email.
        String email = "new" + phone + "@example.com";
        LoginActivity activity = openLogin();
        String code = requestCode(activity, phone, Flow.e164(phone));
        // For an unknown number the correct code does not log in; it leads to the registration
        // form.
        enterCode(activity, code);

        RegisterUserFragment register = awaitShown(activity, RegisterUserFragment.class);
        // The form shows the verified number in international form, not as typed.
        assertEquals(Flow.e164(phone), text(register, R.id.register_phone_number));
        type(register, R.id.register_firstname, "J");
        type(register, R.id.register_lastname, "Jansen");
        type(register, R.id.register_email, email);
        // The terms container is clicked only when the box is not ticked yet, so the click never
        // clears it.
        if (!((android.widget.CheckBox) register.requireView().findViewById(R.id.terms_checkbox)).isChecked())
            click(register, R.id.terms_container);
        click(register, R.id.register_continue);
        // A one-letter first name is refused with the invalid-name dialog before anything is
        // stored.
        awaitDialog(text("error_invalid_name"));
        dismissDialog();
        type(register, R.id.register_firstname, "Jan");
        click(register, R.id.register_continue);

        // After registering, the app returns to the code screen, and the same SMS code is typed
        // again to log in.
        awaitShown(activity, ValidatePhoneNumberFragment.class);
        // The stored user is looked up by email; its first name, last name and phone are joined
        // into one string for a single assertion.
        JsonObject stored = server.userByEmail(email);
        assertEquals("Jan Jansen " + Flow.e164(phone), stored.get("fname").getAsString() + " "
                + stored.get("lname").getAsString() + " " + stored.get("phoneNumber").getAsString());
        enterCode(activity, code);
        Flow.awaitStarted(activity, MainActivity.class);
        assertEquals(stored.get("id").getAsString(), Application.getPrefString(R.string.shared_pref_current_user_id, null));
    }
}
