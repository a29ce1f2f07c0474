/*
 * Tests the data layer against the test backend that the base class provides as server. It covers
 * the app's start and a simulated restart, saved places, Utils.fromJson on bad input, save
 * choosing POST or PATCH, 201 and 204 answers, a VehicleType parcel round trip, fetched
 * translations, and GetDirection's route lines. Backend answers arrive on okhttp's thread in an
 * Answer, whose await polls until a body or an error is set. Routes arrive as an AddPolyLineEvent
 * in Lines. Failure cases point a system property or Backend's mApiUrl at a closed local port or a
 * throwaway HttpServer, and put the old value back in finally so later tests reach the normal
 * backend.
 */
package com.peldafen.passenger.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.ManagerTranslations;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.Supplier;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.AddPolyLineEvent;
import com.peldafen.passenger.events.EventGotTranslations;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** The data layer's rules: the app's start, saved places, JSON reading, save, translations and routes. */
public class DataLayerTest extends AppTest {

    /** what a backend call answered */
    static final class Answer implements Callback {
        /**
         * Both fields are volatile because the callback writes them on another thread while the
         * test thread polls them.
         */
        volatile String body;
        volatile IOException error;

        @Override
        public void onFailure(Call call, IOException e) {
            error = e;
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read to the end. An empty body gives "" rather than null, so await still
            // ends on a 204.
            body = response.body().string();
        }

        Answer await() {
            // Waits for either outcome. Callers then read whichever field they expect.
            AppTest.await("the backend's answer", () -> body != null || error != null);
            return this;
        }
    }

    public static final class Lines {
        /**
         * Set by the bus delivery, then read by the polling test thread, hence volatile.
         */
        volatile AddPolyLineEvent event;

        @Subscribe
        public void on(AddPolyLineEvent e) {
            event = e;
        }
    }

    /**
     * Aliases come in the order getSavedPlaces returns them, so assertions also check the order.
     */
    private static List<String> aliases() {
        List<String> out = new ArrayList<>();
        for (Address address : Utils.getSavedPlaces()) {
            out.add(address.getAlias());
        }
        return out;
    }

    /** a closed port on this machine: a service that is down */
    private static String deadUrl(String path) throws IOException {
        // Port 0 lets the system pick a free port. The socket closes when the try ends, so
        // connecting to the returned URL is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    @Test
    public void appStartsItsServicesAndARestartKeepsTheSessionAndSavedPlaces() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertSame(app, Application.getSharedInstance());
        assertNotNull(Application.sFirebaseAnalytics);

        User user = login(false);
        assertEquals(List.of(), aliases());
        Utils.savePlace(place("Home", 52.3731, 4.8926), null);
        // Called with 7 while only one place is saved. The next line requires "Home" to remain.
        Utils.removeSavedPlace(7);
        assertEquals(List.of("Home"), aliases());

        // a restart: a new Application on the same files, without the old process's statics
        ReflectionHelpers.setStaticField(Application.class, "sharedPref", null);
        Application.snappyDB = null;
        Application restarted = new Application();
        // The system attaches a base context before onCreate. Reusing the old one points the
        // restarted app at the same files.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        assertSame(restarted, Application.getSharedInstance());
        assertEquals(List.of("Home"), aliases());
        String userId = Application.getPrefString(R.string.shared_pref_current_user_id, null);
        // The session survives: the stored current user id still reads back the logged-in user
        // from the database.
        assertEquals(user.getEmail(), Application.snappyDB.get(userId, User.class).getEmail());
    }

    @Test
    public void aRefreshedBankListHoldsEachBankOnce() {
        // Refreshing with true must give the same count as the cached list, so a refresh does not
        // add banks a second time.
        int banks = Application.getBanks(false).size();
        assertEquals(banks, Application.getBanks(true).size());
    }

    @Test
    public void fromJsonGivesNullForBadInputAndReadsAnErrorBody() {
        // Null, blank, an array, plain text and truncated JSON must each give null from both
        // overloads, including the one taking a request label first.
        for (String bad : Arrays.asList(null, "", "   ", "not json", "[1,2]", "{\"id\":")) {
            assertNull(bad, Utils.fromJson(bad, Address.class));
            assertNull(bad, Utils.fromJson("GET test", bad, Address.class));
        }
        APIError error = Utils.fromJson("{\"statusCode\":422,\"code\":\"INVALID_SCORE\",\"message\":\"The score must be 1 to 5\"}",
                APIError.class);
        assertEquals("INVALID_SCORE", error.getCode());
        assertEquals("The score must be 1 to 5", error.getMessage());
    }

    @Test
    public void savePostsANewModelPatchesAKnownOneAndAnErrorReadsAsAPIError() throws Exception {
        login(false);
        Answer created = new Answer();
        new Order().save(created, null);
        // The id the backend gave the posted order is reused below for the PATCH.
        String id = Utils.fromJson(created.await().body, Order.class).getId();
        assertNotNull(created.body, id);
        // A new model, saved without an id, is posted to the collection path.
        assertEquals("orders/", server.lastRequest("POST", "orders").path);

        Order order = new Order();
        order.setCompanyId("YOUR_COMPANY_ID");
        Answer patched = new Answer();
        // Saving with an id patches orders/<id>, and the request body carries the field that was
        // set.
        order.save(patched, id);
        assertNull(patched.await().error);
        BackendServer.Request patch = server.lastRequest("PATCH", "orders/");
        assertEquals("orders/" + id, patch.path);
        assertTrue(patch.body, patch.body.contains("YOUR_COMPANY_ID"));

        PaymentData data = new PaymentData();
        data.setPaymentMethodId("no-such-method");
        Answer refused = new Answer();
        data.save(refused, null);
        // A refused save ends in onFailure. The IOException's message holds the backend's error
        // JSON, which reads back as an APIError.
        APIError error = Utils.fromJson(refused.await().error.getMessage(), APIError.class);
        assertEquals("INVALID_PAYMENT_METHOD", error.getCode());
    }

    @Test
    public void aCreatedOrNoContentAnswerIsASuccess() throws Exception {
        // The server answers POST with 201 and a small body. Anything else gets 204, where a
        // length of -1 means no body at all.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = "{\"id\":\"o1\"}".getBytes();
            boolean created = "POST".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(created ? 201 : 204, created ? body.length : -1);
            if (created) ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        String url = ReflectionHelpers.getField(Backend.getDefault(), "mApiUrl");
        // Backend's private base URL is swapped through reflection, and the finally block puts the
        // old one back.
        ReflectionHelpers.setField(Backend.getDefault(), "mApiUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/v3/api");
        try {
            Answer created = new Answer(), deleted = new Answer();
            Backend.getDefault().post("orders", new Order(), created);
            Backend.getDefault().delete("orders", "o1", deleted);
            assertEquals("{\"id\":\"o1\"}", created.await().body);
            // A 204 reaches onResponse with an empty body, so it counts as a success.
            assertEquals("", deleted.await().body);
        } finally {
            ReflectionHelpers.setField(Backend.getDefault(), "mApiUrl", url);
            http.stop(0);
        }
    }

    @Test
    public void aVehicleTypeKeepsItsFieldsThroughAParcel() {
        // The JSON mixes numbers, a date string, a boolean and a string maxSuitcases, so each kind
        // of field crosses the parcel.
        VehicleType vehicle = Utils.fromJson("{\"id\":\"v1\",\"tag\":\"taxi\",\"amount\":1500,\"defaultAmount\":1800,\"currency\":\"EUR\","
                + "\"availability\":\"available\",\"etp\":\"2026-12-19T10:00:00.000Z\",\"alternative\":true,\"maxSuitcases\":\"2\"}", VehicleType.class);
        Supplier supplier = new Supplier();
        supplier.setId("s1");
        vehicle.setSupplier(new ArrayList<>(List.of(supplier)));
        Parcel parcel = Parcel.obtain();
        vehicle.writeToParcel(parcel, 0);
        // The parcel has to be rewound to the start before the creator reads it.
        parcel.setDataPosition(0);
        VehicleType copy = VehicleType.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Comparing Gson output checks every serialized field at once, supplier list included.
        assertEquals(new Gson().toJson(vehicle), new Gson().toJson(copy));
    }

    @Test
    public void translationsAreStoredWhereGetStringReadsThemAndTheEventTellsTheOutcome() throws Exception {
        Application app = Application.getSharedInstance();
        // With no translations stored, getString answers with the key in capitals.
        assertEquals("BUTTON_LOGIN", app.getString("button_login"));
        Utils.getTranslation(app, Backend.getDefault().createClient());
        await("the translations", () -> EventBus.getDefault().getStickyEvent(EventGotTranslations.class) != null);
        assertTrue(EventBus.getDefault().getStickyEvent(EventGotTranslations.class).isSuccess());
        assertTrue(ManagerTranslations.getInstance().getTranslation("default").contains("button_login"));
        assertTrue(ManagerTranslations.getInstance().getTranslation("en").contains("button_login"));
        // A mixed-case key must not fall back to capitals. Later the lowercase key must give this
        // same text, so lookup ignores case.
        String text = app.getString("Button_Login");
        assertNotEquals("BUTTON_LOGIN", text);

        String url = System.getProperty("backend.url");
        // The old success event is removed, so the next wait only ends on the new outcome.
        EventBus.getDefault().removeAllStickyEvents();
        System.setProperty("backend.url", deadUrl("/v3/api"));
        try {
            Utils.getTranslation(app, Backend.getDefault().createClient());
            await("the failed translations", () -> EventBus.getDefault().getStickyEvent(EventGotTranslations.class) != null);
        } finally {
            System.setProperty("backend.url", url);
        }
        assertFalse(EventBus.getDefault().getStickyEvent(EventGotTranslations.class).isSuccess());
        // After a failed fetch, the event reports failure and the stored translations still
        // answer.
        assertEquals(text, app.getString("button_login"));
    }

    @Test
    public void getDirectionPostsConnectedTwoPointLinesAndNoneWhenTheServiceIsDown() throws Exception {
        Application app = Application.getSharedInstance();
        Lines lines = new Lines();
        EventBus.getDefault().register(lines);
        LatLng from = new LatLng(52.3791, 4.9003);
        LatLng to = new LatLng(52.3580, 4.8686);
        new GetDirection(app, from, to).execute();
        await("the route", () -> lines.event != null);
        List<PolylineOptions> route = lines.event.mLineList;
        assertFalse(route.isEmpty());
        // Each line has exactly two points, the width and color from resources, and starts where
        // the previous line ends, so the route is one connected path.
        for (int i = 0; i < route.size(); i++) {
            PolylineOptions line = route.get(i);
            assertEquals(2, line.getPoints().size());
            assertEquals(app.getResources().getInteger(R.integer.route_line_width), line.getWidth(), 0f);
            assertEquals(app.getColor(R.color.route_color), line.getColor());
            if (i > 0) {
                assertEquals(route.get(i - 1).getPoints().get(1), line.getPoints().get(0));
            }
        }
        // A tolerance of 0.001 degree allows for the route's end points lying on roads near the
        // requested coordinates.
        assertEquals(from.latitude, route.get(0).getPoints().get(0).latitude, 0.001);
        assertEquals(to.longitude, route.get(route.size() - 1).getPoints().get(1).longitude, 0.001);

        String url = System.getProperty("directions.url");
        lines.event = null;
        // With the directions service down, an event still arrives, but with an empty line list.
        System.setProperty("directions.url", deadUrl("/directions/json"));
        try {
            new GetDirection(app, from, to).execute();
            await("no route", () -> lines.event != null);
        } finally {
            System.setProperty("directions.url", url);
        }
        assertTrue(lines.event.mLineList.isEmpty());
    }
}
