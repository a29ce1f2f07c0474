package com.peldafen.passenger.other;

import com.peldafen.passenger.AppTest;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.User;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** A fresh, phone-verified user whose stored session LoginActivity picks up and opens MainActivity with. */
final class Session {
    final String userId;
    final String token;

    private Session(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    /** stores the session as the app's logins do (prefs and SnappyDB) */
    static Session login(BackendServer server) throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        JsonObject user = server.addUser("u" + tag + "@peldafen.example", "secret123",
                "+3161" + (1000000 + (int) (Math.random() * 8999999)), true, false);
        String id = user.get("id").getAsString();
        Session session = new Session(id, server.issueToken(id));
        Application.setPrefString(R.string.property_access_token, session.token);
        Application.setPrefString(R.string.shared_pref_current_user_id, id);
        Application.snappyDB.put(id, Utils.fromJson(user.toString(), User.class));
        return session;
    }

    /** starts the launcher with the stored session and follows it to MainActivity; skipAd marks the ad as just shown */
    static ActivityController<MainActivity> openMain(BackendServer server, boolean skipAd) throws Exception {
        // the booking home's pulsing views animate without end: frames run only as the clock moves (see run())
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        login(server);
        if (skipAd) {
            Application.setPrefString(R.string.shared_pref_last_ad, DateTime.now().toString());
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        run("LoginActivity to open MainActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(login.getApplication()).clearNextStartedActivities();
        return main;
    }

    /** waits for the condition while the main looper's clock runs (frames, animations, delayed steps) */
    static void run(String what, java.util.function.BooleanSupplier condition) {
        AppTest.run(what, condition);
    }

    /** the session the app runs with */
    static Session current() {
        return new Session(Application.getPrefString(R.string.shared_pref_current_user_id, null),
                Application.getPrefString(R.string.property_access_token, null));
    }

    /** a ride of this session's user, created through the API as a booking would, then set to the status */
    String newRide(BackendServer server, String status) throws Exception {
        JsonObject order = call(server, "orders", "{}");
        JsonObject ride = call(server, "rides", "{\"orderId\":\"" + order.get("id").getAsString() + "\","
                + "\"departure\":{\"latitude\":52.3731,\"longitude\":4.8922,\"city\":\"Amsterdam\"},\"destination\":{\"latitude\":52.3791,\"longitude\":4.9003,\"city\":\"Amsterdam\"}}");
        String id = ride.get("id").getAsString();
        server.setRideStatus(id, status);
        return id;
    }

    private JsonObject call(BackendServer server, String path, String body) throws Exception {
        Request request = new Request.Builder().url(server.url() + "/" + path)
                .header("X-Access-Token", token)
                .post(RequestBody.create(body, MediaType.get("application/json"))).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}
