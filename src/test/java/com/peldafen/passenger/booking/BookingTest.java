package com.peldafen.passenger.booking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import androidx.fragment.app.Fragment;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.FragmentAddressSelection;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.FragmentSummary;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** Shared steps of the booking tests: a fresh logged-in user, a device location, geocoder answers. */
@org.robolectric.annotation.Config(shadows = GeocoderShadow.class)
public abstract class BookingTest extends AppTest {
    protected String userId;
    private ActivityController<MainActivity> controller;

    @Before
    public void freshUser() throws Exception {
        GeocoderShadow.known.clear();
        userId = login(false).getId();
    }

    /** The device is at lat/lng with location permission granted. */
    protected void deviceAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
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

    /** Opens the app's main screen (after closing one opened before, as a restart would). */
    protected MainActivity openHome() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = openMain(null);
        return controller.get();
    }

    /** Waits until the booking home shows the pickup address and the time text of the key. */
    protected void awaitPickup(MainActivity activity, String address, String timeKey) {
        run("pickup " + address + " at " + timeKey, () -> shown(activity) instanceof FragmentOrder && shown(activity).getView() != null
                && address.equals(text(shown(activity), R.id.pickup_address))
                && text(timeKey).equals(text(shown(activity), R.id.pickup_time_text)));
    }

    /** Opens the home at a located pickup and waits until its ETA has decided the time text. */
    protected MainActivity homeAt(String street, String number, String city, double lat, double lng, String timeKey) {
        deviceAt(lat, lng);
        geocoderSays(street, number, city, lat, lng);
        MainActivity activity = openHome();
        awaitPickup(activity, street + " " + number + ", " + city, timeKey);
        return activity;
    }

    /** Taps the home's destination: the address selection */
    protected static FragmentAddressSelection openDestination(MainActivity activity) {
        click(shown(activity), R.id.destination_address);
        return awaitShown(activity, FragmentAddressSelection.class);
    }

    /** The ride of the summary, once it shows. */
    protected static Ride summaryRide(MainActivity activity) {
        FragmentSummary summary = awaitShown(activity, FragmentSummary.class);
        return (Ride) summary.requireArguments().getSerializable(activity.getString(R.string.bundle_ride));
    }

    /** Types into an address field and taps the first suggestion. */
    protected static void pickSuggestion(Fragment screen, int fieldId, String typed) {
        android.widget.AutoCompleteTextView field = screen.requireView().findViewById(fieldId);
        field.requestFocus();
        field.setText(typed);
        run("suggestions for " + typed, () -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** Lets the clock run for the rounds (the place details arrive in the background; the map lays out its buttons after a second). */
    protected static void settle(int rounds) {
        int[] round = {0};
        run(rounds + " rounds", () -> ++round[0] > rounds);
    }
}
