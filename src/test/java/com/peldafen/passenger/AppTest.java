package com.peldafen.passenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.fragments.FragmentSummary;
import com.peldafen.passenger.fragments.LoginFragment;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the app's tests share: the backend stand-in, started once per JVM on the port that the
 * backend.url setting names, and waiting on the main looper while the app's calls come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** payment methods of the backend stand-in's company */
    public static final String CASH = "5e1000000000000000000010", CARD = "5e1000000000000000000003",
            IDEAL = "59cd1209cfba2b28a8b21639", ON_ACCOUNT = "5e1000000000000000000004";
    protected static BackendServer server;
    private static final OkHttpClient HTTP = new OkHttpClient();
    /** where bookRide picks up, each ride a little apart so its own vehicle is the nearest */
    private double lat = 52.30 + Math.random() * 0.1, lng = 4.85;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.ensureStarted();
        // each test starts with an empty event bus, as a new process would
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // and the app's cached preferences are this test's Application's, not an earlier test's
        Field prefs = Application.class.getDeclaredField("sharedPref");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** the backend answers again without the faults a test asked for, and the app's calls still under way come back
     *  within this test, not in the next one */
    @After
    public void endTest() throws InterruptedException {
        server.clearFaults();
        awaitBackendCalls();
    }

    /** lets the app's backend calls still under way come back */
    public static void awaitBackendCalls() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!backendCallsAnswered() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** no backend call of the app's is under way, and what their answers posted to the main looper has run */
    public static boolean backendCallsAnswered() {
        Dispatcher calls = Backend.getDefault().createClient().dispatcher();
        if (calls.runningCallsCount() + calls.queuedCallsCount() > 0) {
            return false;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return calls.runningCallsCount() + calls.queuedCallsCount() == 0;
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive from OkHttp threads. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Like await, but lets the main looper's clock run (frames, animations, the app's delayed steps). */
    public static void run(String what, BooleanSupplier condition) {
        await(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The texts of the latest dialog, or "" when none shows. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    /** waits (the clock running) for a dialog saying the text: its texts */
    public static String awaitDialog(String text) {
        run("a dialog saying " + text, () -> dialogText().contains(text));
        return dialogText();
    }

    /** presses a button (DialogInterface.BUTTON_*) of the latest dialog */
    public static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        await("the dialog to close", () -> dialogText().isEmpty());
    }

    /** the app's text of the translation key */
    public static String text(String key) {
        return Application.getSharedInstance().getString(key);
    }

    /** the screen shown in the activity's container */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** waits (the clock running) until the activity shows a screen of the type, resumed */
    public static <T extends Fragment> T awaitShown(FragmentActivity activity, Class<T> type) {
        run(type.getSimpleName(), () -> type.isInstance(shown(activity)) && shown(activity).isResumed()
                && shown(activity).getView() != null);
        return type.cast(shown(activity));
    }

    /** taps the view of the screen */
    public static void click(Fragment screen, int id) {
        screen.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Fragment screen, int id, String text) {
        ((TextView) screen.requireView().findViewById(id)).setText(text);
    }

    public static String text(Fragment screen, int id) {
        return String.valueOf(((TextView) screen.requireView().findViewById(id)).getText());
    }

    /** the launcher, LoginActivity, once it shows the login screen */
    public static LoginActivity openLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitShown(activity, LoginFragment.class);
        return activity;
    }

    /** picks the item of MainActivity's drawer */
    public static void pick(FragmentActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** stores a session for the user as a login does: access token and user id in the prefs, the user in SnappyDB */
    public static User storeSession(JsonObject user) throws Exception {
        User model = Utils.fromJson(user.toString(), User.class);
        Application.setPrefString(R.string.property_access_token, server.issueToken(model.getId()));
        Application.setPrefString(R.string.shared_pref_current_user_id, model.getId());
        Application.snappyDB.put(model.getId(), model);
        return model;
    }

    /** a new user (e-mail address and verified mobile number) logged in; with company, the user's company stored as the logins keep it */
    public static User login(boolean company) throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        User user = storeSession(server.addUser("u" + tag + "@test.example", "secret12",
                "+3161" + (1000000 + (int) (Math.random() * 8999999)), true, false));
        if (company) {
            Application.setPrefString(R.string.shared_pref_company, call(token(), "GET", "users/" + user.getId() + "/company", null).toString());
        }
        return user;
    }

    /** payment data of the method (its data given as JSON) for the logged-in user, stored on the server */
    public static JsonObject addData(String methodId, String json) {
        return server.addPaymentData(Application.getPrefString(R.string.shared_pref_current_user_id, null), methodId,
                JsonParser.parseString(json).getAsJsonObject());
    }

    /** the stored session's access token */
    public static String token() {
        return Application.getPrefString(R.string.property_access_token, null);
    }

    /**
     * MainActivity as LoginActivity starts it for the stored session (with the intent, or none), once it shows a screen.
     * The booking home runs endless view animations: an unpaused Choreographer would draw their frames one after
     * another inside a single idle(), so frames run only as the clock moves (see run()).
     */
    public static ActivityController<MainActivity> openMain(Intent intent) {
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        run("the home screen", () -> shown(main.get()) != null);
        return main;
    }

    public static Address place(String line, double lat, double lng) {
        Address a = new Address();
        a.setAlias(line);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /** the draft ride that the booking home made, from the Dam to the Museumplein */
    public static Ride draftRide() throws Exception {
        run("the draft ride", () -> Application.getPrefString(R.string.shared_pref_current_ride_id, null) != null);
        Ride ride = Application.snappyDB.get(Application.getPrefString(R.string.shared_pref_current_ride_id, null), Ride.class);
        ride.setDeparture(place("Dam 1, Amsterdam", 52.3731, 4.8926));
        ride.setDestination(place("Museumplein 6, Amsterdam", 52.3580, 4.8810));
        return ride;
    }

    /** opens the summary with the ride (and coupon code), as FragmentAddressSelection does, and waits for the vehicle list */
    public static FragmentSummary openSummary(MainActivity activity, Ride ride, String coupon) {
        FragmentSummary summary = FragmentSummary.Companion.getInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable(activity.getString(R.string.bundle_ride), ride);
        if (coupon != null) bundle.putString(activity.getString(R.string.bundle_promotion_coupon), coupon);
        summary.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, summary)
                .addToBackStack(activity.getString(R.string.backstack_summary)).commit();
        run("the vehicle list", () -> summary.getView() != null
                && summary.getView().findViewById(R.id.ride_info_container).getVisibility() == View.VISIBLE
                && texts(summary.getView().findViewById(R.id.vehicle_list)).length() > 0);
        run("the summary's payment methods", AppTest::backendCallsAnswered);
        return summary;
    }

    /** a ride of the logged-in user booked as the app books it (order, ride, cash payment of the cents, processed and requested now), then set to the status: its id */
    public String bookRide(long amount, String status) throws Exception {
        lat += 0.004;
        server.addVehicle("taxi", lat - 0.01, lng);
        String orderId = call(token(), "POST", "orders", "{}").get("id").getAsString();
        String ride = String.format(Locale.ROOT, "{\"orderId\":\"%s\",\"vehicleType\":\"taxi\",\"onDemand\":true,"
                        + "\"departure\":{\"latitude\":%f,\"longitude\":%f,\"streetName\":\"Damrak\",\"houseNumber\":\"1\",\"city\":\"Amsterdam\"},"
                        + "\"destination\":{\"latitude\":%f,\"longitude\":%f,\"streetName\":\"Dam\",\"houseNumber\":\"2\",\"city\":\"Amsterdam\"}}",
                orderId, lat, lng, lat + 0.02, lng + 0.02);
        String rideId = call(token(), "POST", "rides", ride).get("id").getAsString();
        String paymentId = call(token(), "POST", "payments", String.format("{\"orderId\":\"%s\",\"paymentMethodId\":\"%s\",\"amount\":\"%d\"}",
                orderId, CASH, amount)).get("id").getAsString();
        call(token(), "POST", "payments/" + paymentId + "/process", "{}");
        call(token(), "POST", "orders/" + orderId + "/processRequest", "{}");
        server.setRideStatus(rideId, status);
        return rideId;
    }

    /** Calls the backend stand-in as the app's user with the token, as a second device would. */
    public static JsonObject call(String token, String method, String path, String body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.url() + "/" + path)
                .header("X-Access-Token", token).header("X-Company-Id", "YOUR_COMPANY_ID");
        request.method(method, body == null ? null : RequestBody.create(body, MediaType.get("application/json")));
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (response.code() != 200) throw new IllegalStateException(method + " " + path + ": " + text);
            return JsonParser.parseString(text).getAsJsonObject();
        }
    }

    /** The texts of the shown text views under the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the view into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
