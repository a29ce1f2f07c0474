package com.peldafen.passenger.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.LoginEmailFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/** Jobs 7, 8 and 9: a blocked user, log out from the drawer, an expired session. */
public class SessionTest extends AppTest {

    private static JsonObject newUser(boolean blocked) {
        String phone = Flow.newPhone();
        return server.addUser("s" + phone + "@example.com", "secret1", Flow.e164(phone), true, blocked);
    }

    @Test
    public void aBlockedUserAtStartCanCallTheCompany() throws Exception {
        Flow.storeSession(server, newUser(true));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Flow.awaitDialog(Application.getSharedInstance().getString("blocked_user_message"));
        Flow.pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // call
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:020-555-0123", dial.getAction() + " " + dial.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBlockedUserAtLoginIsShownTheBlockedDialog() {
        JsonObject user = newUser(true);
        LoginActivity activity = Flow.openLogin();
        Flow.click(activity, R.id.email_container);
        Flow.awaitShown(activity, LoginEmailFragment.class);
        Flow.type(activity, R.id.login_email, user.get("email").getAsString());
        Flow.type(activity, R.id.login_email_password, "secret1");
        Flow.click(activity, R.id.login_email_button);
        Flow.awaitDialog(Application.getSharedInstance().getString("blocked_user_message"));
        Flow.pressDialogButton(DialogInterface.BUTTON_POSITIVE); // close
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logOutFromTheDrawerClearsTheSession() throws Exception {
        JsonObject user = newUser(false);
        MainActivity main = Flow.openMain(server, user);
        String token = Application.getPrefString(R.string.property_access_token, null);
        Flow.awaitShown(main, FragmentOrder.class);
        NavigationView drawer = main.findViewById(R.id.drawer_nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_logout, 0);

        Flow.awaitStarted(main, LoginActivity.class);
        assertEquals(token, server.lastRequest("POST", "users/logout").token);
        assertNull(Application.getPrefString(R.string.property_access_token, null));
        assertNull(Application.getPrefString(R.string.shared_pref_current_user_id, null));
        assertFalse(Application.snappyDB.exists(user.get("id").getAsString()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void anExpiredSessionLogsOutToTheLogin() throws Exception {
        JsonObject user = newUser(false);
        Flow.storeSession(server, user);
        // the session ends on the server's side
        HttpURLConnection logout = (HttpURLConnection) new URL(server.url() + "/users/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Access-Token", Application.getPrefString(R.string.property_access_token, null));
        assertEquals(200, logout.getResponseCode());

        String token = Application.getPrefString(R.string.property_access_token, null);
        MainActivity main = Flow.startMain();
        Flow.awaitStarted(main, LoginActivity.class);
        assertEquals(token, server.lastRequest("POST", "orders").token); // the booking screen's first call, refused with 401
        assertNull(Application.getPrefString(R.string.property_access_token, null));
        assertTrue(main.isFinishing());
    }
}
