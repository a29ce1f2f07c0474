/*
 * Covers three session cases: a blocked user, logging out from the navigation drawer, and a
 * session the server has already ended. Blocked users arrive at the blocked dialog through a
 * stored session or by email, Google or phone login, and every path ends in
 * callFromTheBlockedDialog, which presses the dialog's call button and reports the dial intent
 * started. When the server fails the company request, the same dialog still dials, but with an
 * empty number. The logout tests check that token, current user id and the user's local database
 * entry are gone afterwards.
 */
package com.peldafen.passenger.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.FragmentOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7, 8 and 9: a blocked user, log out from the drawer, an expired session. */
public class SessionTest extends AppTest {

    /**
     * The expected dial intent, written the way callFromTheBlockedDialog formats it: action, a
     * space, then the intent's data.
     */
    private static final String CALLS_THE_COMPANY = Intent.ACTION_DIAL + " tel:020-555-0123";

    /**
     * Each user gets a unique email built from a fresh number and the password "secret1" that the
     * email login tests type in.
     */
    private static JsonObject newUser(boolean blocked) {
        String phone = Flow.newPhone();
        return server.addUser("s" + phone + "@example.com", "secret1", Flow.e164(phone), true, blocked);
    }

    @Test
    public void aBlockedUserAtStartCanCallTheCompany() throws Exception {
        // The blocked user's session is stored before LoginActivity starts, so the dialog appears
        // without any login step.
        storeSession(newUser(true));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(CALLS_THE_COMPANY, callFromTheBlockedDialog());
        assertTrue(activity.isFinishing());
    }

    /** waits for the blocked dialog and the login's calls, presses "call" and answers what it started */
    private String callFromTheBlockedDialog() throws InterruptedException {
        // the text read as the dialog shows: at start the translations may come after the test began waiting
        run("the blocked dialog", () -> dialogText().contains(text("blocked_user_message")));
        awaitBackendCalls(); // the user reads the dialog first
        // The negative button is the one that starts the call.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Dial intents are not run under Robolectric; the application's shadow records them, and
        // the next one is the dial started by the button.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return dial.getAction() + " " + dial.getData();
    }

    // one login a test: a finished LoginActivity, which Android pauses, stays resumed and on the event bus here,
    // and would answer the next login's translations with calls of its own
    @Test
    public void aBlockedUserLoggingInByEmailCanCallTheCompany() throws Exception {
        // Opens the email login with this user's address and password filled in, ready for the
        // button press on the next line.
        LoginActivity byEmail = Flow.openEmailLogin(newUser(true).get("email").getAsString(), "secret1");
        click(shown(byEmail), R.id.login_email_button);
        assertEquals(CALLS_THE_COMPANY, callFromTheBlockedDialog());
        assertTrue(byEmail.isFinishing());
    }

    @Test
    public void aBlockedUserLoggingInByGoogleCanCallTheCompany() throws Exception {
        JsonObject google = newUser(true);
        // Gives the user the Google id that the sign-in account below carries, so the Google login
        // leads to this blocked user.
        google.addProperty("googleId", "google-" + google.get("id").getAsString());
        GoogleLoginTest.signInWithGoogle(new GoogleSignInAccount("google-" + google.get("id").getAsString(), "id-token-3", null, "Blocked User"));
        assertEquals(CALLS_THE_COMPANY, callFromTheBlockedDialog());
    }

    @Test
    public void aBlockedUserLoggingInByPhoneCanCallTheCompany() throws Exception {
        String phone = Flow.newPhone();
        server.addUser(null, null, Flow.e164(phone), true, true);
        LoginActivity byPhone = openLogin();
        // Reuses the phone-login steps: requestCode waits for the SMS and its request id, and
        // enterCode types the code back.
        PhoneLoginTest.enterCode(byPhone, PhoneLoginTest.requestCode(byPhone, phone, Flow.e164(phone)));
        assertEquals(CALLS_THE_COMPANY, callFromTheBlockedDialog());
    }

    // the company fetch of the login fails: "call" opens the dialer with no number
    @Test
    public void aBlockedUserByEmailWhoseCompanyDidNotLoadCanStillDial() throws Exception {
        JsonObject user = newUser(true);
        // Only the next company request fails with 500, so the dialog opens with no company number
        // and the dial intent is "tel:" alone.
        server.failNext("GET", "users/" + user.get("id").getAsString() + "/company", 500);
        click(shown(Flow.openEmailLogin(user.get("email").getAsString(), "secret1")), R.id.login_email_button);
        assertEquals(Intent.ACTION_DIAL + " tel:", callFromTheBlockedDialog());
    }

    @Test
    public void aBlockedUserByGoogleWhoseCompanyDidNotLoadCanStillDial() throws Exception {
        JsonObject google = newUser(true);
        google.addProperty("googleId", "google-" + google.get("id").getAsString());
        server.failNext("GET", "users/" + google.get("id").getAsString() + "/company", 500);
        GoogleLoginTest.signInWithGoogle(new GoogleSignInAccount("google-" + google.get("id").getAsString(), "id-token-3", null, "Blocked User"));
        assertEquals(Intent.ACTION_DIAL + " tel:", callFromTheBlockedDialog());
    }

    @Test
    public void aBlockedUserByPhoneWhoseCompanyDidNotLoadCanStillDial() throws Exception {
        String phone = Flow.newPhone();
        JsonObject user = server.addUser(null, null, Flow.e164(phone), true, true);
        server.failNext("GET", "users/" + user.get("id").getAsString() + "/company", 500);
        LoginActivity byPhone = openLogin();
        PhoneLoginTest.enterCode(byPhone, PhoneLoginTest.requestCode(byPhone, phone, Flow.e164(phone)));
        assertEquals(Intent.ACTION_DIAL + " tel:", callFromTheBlockedDialog());
    }

    @Test
    public void logOutFromTheDrawerClearsTheSession() throws Exception {
        // The stored session's id is kept to check afterwards that its local database entry has
        // been removed.
        String userId = storeSession(newUser(false)).getId();
        MainActivity main = openMain(null).get();
        String token = token();
        // The booking screen must be showing before the drawer is used, so that the logout starts
        // from a loaded home.
        awaitShown(main, FragmentOrder.class);
        pick(main, R.id.nav_drawer_logout);

        Flow.awaitStarted(main, LoginActivity.class);
        // The logout request must carry the token that was stored before, so the server ends that
        // exact session.
        assertEquals(token, server.lastRequest("POST", "users/logout").token);
        assertNull(token());
        assertNull(Application.getPrefString(R.string.shared_pref_current_user_id, null));
        // After logout the local database no longer holds a key for this user.
        assertFalse(Application.snappyDB.exists(userId));
        assertTrue(main.isFinishing());
    }

    @Test
    public void anExpiredSessionLogsOutToTheLogin() throws Exception {
        storeSession(newUser(false));
        String token = token();
        // Logging out through a direct server call leaves the app's stored token in place but no
        // longer valid.
        call(token, "POST", "users/logout", "{}"); // the session ends on the server's side

        MainActivity main = openMain(null).get();
        Flow.awaitStarted(main, LoginActivity.class);
        // The token on the booking screen's order request is the same dead one, so the return to
        // login was caused by that refusal.
        assertEquals(token, server.lastRequest("POST", "orders").token); // the booking screen's first call, refused with 401
        assertNull(token());
        assertTrue(main.isFinishing());
    }
}
