package com.peldafen.passenger.booking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.User;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/** Shared steps of the booking tests: a fresh logged-in user, a device location, geocoder answers. */
@org.robolectric.annotation.Config(shadows = GeocoderShadow.class)
public abstract class BookingTest extends AppTest {
    protected Context app;
    protected String userId;

    @Before
    public void freshUser() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GeocoderShadow.known.clear();
        // the booking screens run endless view animations; an unpaused Choreographer would draw their frames
        // one after another inside a single idle(), moving the clock on for ever
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // Application keeps its SharedPreferences in a static field; a new test has a new Application
        Field pref = Application.class.getDeclaredField("sharedPref");
        pref.setAccessible(true);
        pref.set(null, null);
        JsonObject user = server.addUser("b" + UUID.randomUUID().toString().substring(0, 8) + "@booking.example",
                "secret12", null, true, false);
        userId = user.get("id").getAsString();
        Application.snappyDB.put(userId, (User) Utils.fromJson(user.toString(), User.class));
        Application.setPrefString(R.string.shared_pref_current_user_id, userId);
        Application.setPrefString(R.string.property_access_token, server.issueToken(userId));
    }

    /** The device is at lat/lng with location permission granted. */
    protected void deviceAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The geocoder knows this street address at lat/lng. */
    protected void geocoderSays(String street, String number, String city, double lat, double lng) {
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setLocality(city);
        address.setCountryCode("NL");
        address.setAddressLine(0, street + " " + number + ", " + city);
        address.setLatitude(lat);
        address.setLongitude(lng);
        GeocoderShadow.known.add(address);
    }

    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /** Opens the app's main screen (after closing one opened before, as a restart would). */
    protected MainActivity openHome() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Opens the home at a located pickup and waits until its ETA has decided the time text. */
    protected MainActivity homeAt(String street, String number, String city, double lat, double lng, String timeKey) {
        deviceAt(lat, lng);
        geocoderSays(street, number, city, lat, lng);
        MainActivity activity = openHome();
        String line = street + " " + number + ", " + city;
        run("pickup " + line + " at " + timeKey, () -> shown(activity) instanceof com.peldafen.passenger.fragments.FragmentOrder
                && shown(activity).getView() != null
                && line.equals(text(shown(activity).getView(), R.id.pickup_address))
                && t(timeKey).equals(text(shown(activity).getView(), R.id.pickup_time_text)));
        return activity;
    }

    protected static <T extends Fragment> T awaitShown(MainActivity activity, Class<T> type) {
        run(type.getSimpleName(), () -> type.isInstance(shown(activity)) && shown(activity).getView() != null);
        return type.cast(shown(activity));
    }

    /** Types into an address field and taps the first suggestion. */
    protected static void pickSuggestion(View root, int fieldId, String typed) {
        android.widget.AutoCompleteTextView field = root.findViewById(fieldId);
        field.requestFocus();
        field.setText(typed);
        run("suggestions for " + typed, () -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static String text(View root, int id) {
        return String.valueOf(((android.widget.TextView) root.findViewById(id)).getText());
    }

    protected String t(String key) {
        return Application.getSharedInstance().getString(key);
    }
}
