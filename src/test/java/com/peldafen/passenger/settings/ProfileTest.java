/*
 * Exercises the profile screen opened from the drawer. The first test fills every field and picks
 * a home address from the place suggestions, runs into the password-mismatch dialog, and then
 * saves. It checks the PATCH body, the stored address and user, and the move to phone verification
 * that the new number causes. The second test keeps an unreadable number, refuses it on save, and
 * shows the generic error when the save request fails.
 */
package com.peldafen.passenger.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.ProfileFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.views.CustomAutoComplete;

import org.junit.Test;

/** Job 27: edit the profile from the drawer. */
public class ProfileTest extends SettingsTestBase {

    @Test
    public void editsTheProfileAndAChangedNumberGoesToVerification() throws Exception {
        open(R.id.nav_drawer_profile);
        ProfileFragment profile = awaitShown(activity, ProfileFragment.class);
        // The logged-in user's e-mail must already be shown before any editing.
        assertTrue(texts(profile.requireView()).contains(email));
        type(profile, R.id.profile_first_name, "Anna");
        type(profile, R.id.profile_last_name, "de Tester");
        type(profile, R.id.profile_email, "new-" + email);
        type(profile, R.id.profile_cellnumber, "+31687654321");
        type(profile, R.id.profile_password, "newpass1");
        // The check differs from the password, so saving is refused until it is corrected.
        type(profile, R.id.profile_password_check, "newpass2");

        // home address: the field opens the map; a suggestion is picked and the map's button takes it
        CustomAutoComplete address = profile.requireView().findViewById(R.id.profile_home_adres);
        address.performClick();
        address.setText("Rijksmuseum");
        run("the suggestions", () -> address.getAdapter().getCount() > 0);
        int pick = 0;
        while (!(address.getAdapter().getItem(pick) instanceof AutocompletePrediction)) pick++;
        // The listener is called directly with the prediction's position, as a tap on that
        // suggestion would call it.
        address.getOnItemClickListener().onItemClick(null, null, pick, pick);
        // Idling lets the address lookup started by the pick finish before saving.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        click(profile, R.id.profile_save);

        click(profile, R.id.profile_save);
        assertTrue(dialogText(), dialogText().contains("The passwords are not the same."));
        dismissDialog();
        // With the check now matching, the next save goes through to the server.
        type(profile, R.id.profile_password_check, "newpass1");
        click(profile, R.id.profile_save);

        run("the saved profile", () -> dialogText().contains("Your password has been changed."));
        JsonObject sent = server.lastBody("PATCH", "users/" + userId).getAsJsonObject();
        assertEquals("Anna", sent.get("fname").getAsString());
        assertEquals("de Tester", sent.get("lname").getAsString());
        assertEquals("+31687654321", sent.get("phoneNumber").getAsString());
        // A changed number is sent as unverified, which leads to the verification screen once the
        // dialog is confirmed.
        assertFalse(sent.get("phoneVerified").getAsBoolean());
        // The home address is saved as its own record, referenced from the user by addressId.
        JsonObject home = server.get("addresses", sent.get("addressId").getAsString());
        assertTrue(home.toString(), home.toString().contains("Museumstraat"));
        JsonObject user = server.get("users", userId);
        assertEquals("new-" + email, user.get("email").getAsString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitShown(activity, ValidatePhoneNumberFragment.class);
    }

    @Test
    public void anUnreadableNumberIsKeptAndRefusedAndAFailedSaveShowsTheError() throws Exception {
        open(R.id.nav_drawer_profile);
        ProfileFragment profile = awaitShown(activity, ProfileFragment.class);
        type(profile, R.id.profile_cellnumber, "x"); // the field keeps its focus
        click(profile, R.id.profile_save);
        awaitDialog(text("error_invalid_phonenumber"));
        dismissDialog();
        View phone = profile.requireView().findViewById(R.id.profile_cellnumber);
        // Focus loss is simulated through the listener; the field must keep the unreadable text
        // instead of clearing or rewriting it.
        phone.getOnFocusChangeListener().onFocusChange(phone, false);
        assertEquals("x", text(profile, R.id.profile_cellnumber));

        // A valid number lets the save reach the server, where the failure is injected.
        type(profile, R.id.profile_cellnumber, "+31687654321");
        server.failNext("PATCH", "users/", 0); // a network error
        click(profile, R.id.profile_save);
        awaitDialog(text("unknown_error"));
    }
}
