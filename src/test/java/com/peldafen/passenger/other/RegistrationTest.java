/*
 * Checks registration of the device installation on the test server. A token delivered through
 * onNewToken is picked up when MainActivity opens and starts RegistrationIntentService.
 * runStartedService runs that service by hand and waits for its sentTokenToServer flag. The first
 * run must POST an installation with the token and the user id. After a second token and a
 * reopened MainActivity, the second run must PATCH that same installation with only the new token,
 * and must not POST again.
 */
package com.peldafen.passenger.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.MyGcmListenerService;
import com.peldafen.passenger.R;
import com.peldafen.passenger.RegistrationIntentService;
import com.peldafen.passenger.base.Application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 43: MainActivity starts RegistrationIntentService, which posts the installation once and later patches its token. */
public class RegistrationTest extends AppTest {

    /** runs the RegistrationIntentService that MainActivity started, until its request is answered */
    static void runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails at once if MainActivity started some other service first.
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // The flag is cleared before the run so the wait below can only end on this run's result
        // and not on one left by an earlier registration.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("sentTokenToServer").commit();
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and handleIntent is called directly.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        run("the registration to finish", () -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("sentTokenToServer", false));
    }

    @Test
    public void theInstallationIsPostedOnceThenPatchedWithANewToken() throws Exception {
        Robolectric.buildService(MyGcmListenerService.class).create().get().onNewToken("token-one");
        ActivityController<MainActivity> first = Session.openMain(true);
        String userId = Application.getPrefString(R.string.shared_pref_current_user_id, null);
        // Requests are cleared here so the POST count at the end covers only the two
        // registrations.
        server.clearRequests();
        runStartedService();
        JsonObject posted = server.lastBody("POST", "installations").getAsJsonObject();
        assertEquals("token-one", posted.get("deviceToken").getAsString());
        assertEquals(userId, posted.get("userId").getAsString());
        // The installation the server stored for this user supplies the id the later PATCH path
        // must name.
        String id = server.all("installations").stream().filter(i -> userId.equals(i.get("userId").getAsString()))
                .findFirst().get().get("id").getAsString();
        // The first activity is destroyed so that the second session starts from a new
        // MainActivity.
        first.pause().stop().destroy();

        Robolectric.buildService(MyGcmListenerService.class).create().get().onNewToken("token-two");
        openMain(null);
        runStartedService();
        // Exactly one POST to installations across both runs; the second token must not create
        // another installation.
        assertEquals(1, server.requests().stream().filter(r -> r.method.equals("POST") && r.path.startsWith("installations")).count());
        assertEquals("installations/" + id, server.lastRequest("PATCH", "installations").path);
        // The PATCH body holds only deviceToken and no other field.
        assertEquals("{\"deviceToken\":\"token-two\"}", server.lastBody("PATCH", "installations").toString());
    }
}
