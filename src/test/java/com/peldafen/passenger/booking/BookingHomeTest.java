/*
 * Tests the booking home: on opening it finds or creates a draft ride linked to an order of the
 * current user, and it takes the address under the map centre as pickup. Moving the camera
 * triggers a reverse geocode through GeocoderShadow and an ETA request, whose answer decides
 * between "now" and "pick_time". The ride id is kept in the shared preferences, which decides
 * whether a later home resumes that ride or starts a new one. Addresses with street parts but no
 * address line are still accepted, and a spot with no address parts shows the wrong-place toast.
 */
package com.peldafen.passenger.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.location.Address;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.MapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Job 12: the booking home makes (or resumes) a draft ride, takes the map's position as pickup, asks the ETA. */
public class BookingHomeTest extends BookingTest {

    @Test
    public void homeTakesTheLocatedPickupAndOffersARideNow() {
        MainActivity activity = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");

        String rideId = Application.getPrefString(R.string.shared_pref_current_ride_id, null);
        // The ride id stored by the home must name a draft ride on the server, and that ride must
        // belong to the stored order, which belongs to the test user.
        JsonObject ride = server.get("rides", rideId);
        assertEquals("draft", ride.get("status").getAsString());
        String orderId = Application.getPrefString(R.string.shared_pref_current_order_id, null);
        assertEquals(orderId, ride.get("orderId").getAsString());
        assertEquals(userId, server.get("orders", orderId).get("userId").getAsString());
        // With no destination yet, the destination field shows the "where_to" text.
        assertEquals(text("where_to"), text(shown(activity), R.id.destination_address));
    }

    @Test
    public void theEtaAtTheMapCentreDecidesBetweenNowAndPickATime() {
        MainActivity activity = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        // The map is a child fragment of the home, kept in its container, and its GoogleMap is
        // driven directly.
        MapFragment map = (MapFragment) shown(activity).getChildFragmentManager().findFragmentById(R.id.container);
        GoogleMap googleMap = map.getMap();

        // 11 km from the nearest taxi: more than ten minutes away
        geocoderSays("Schansend", "7", "Zaandam", 52.4742, 4.8176);
        // Moving the camera makes the home geocode the new centre and ask for an ETA there.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.4742, 4.8176), 15));
        awaitPickup(activity, "Schansend 7, Zaandam", "pick_time");

        // no car within reach: the backend answers NO_CARS_ONLINE (its answer sets the time text anew)
        type(shown(activity), R.id.pickup_time_text, "");
        geocoderSays("Machlaan", "14", "Eelde", 53.1197, 6.5794);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.1197, 6.5794), 15));
        awaitPickup(activity, "Machlaan 14, Eelde", "pick_time");

        // the home left before that answer comes back: it is dropped
        ((FragmentOrder) shown(activity)).getETA();
        pick(activity, R.id.nav_drawer_reservations);
        // The pending transaction is run now, so the home is already gone when the answer arrives.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The test passes once every call is answered while another screen is showing, with no
        // crash from the late answer.
        run("the answer", () -> backendCallsAnswered() && !(shown(activity) instanceof FragmentOrder));
    }

    @Test
    public void aDraftRideIsResumedAndABookedOneStartsOver() {
        homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        String rideId = Application.getPrefString(R.string.shared_pref_current_ride_id, null);

        // Opening the home again while the ride is still a draft keeps the same ride id.
        awaitPickup(openHome(), "Dam 1, Amsterdam", "now");
        assertEquals(rideId, Application.getPrefString(R.string.shared_pref_current_ride_id, null));

        // Once the server marks the ride as requested, the next home must not reuse it.
        server.setRideStatus(rideId, "requested");
        awaitPickup(openHome(), "Dam 1, Amsterdam", "now");
        // The old id is the default, so a missing preference counts as unchanged while the new
        // draft is still on its way.
        run("a new draft ride", () -> !rideId.equals(Application.getPrefString(R.string.shared_pref_current_ride_id, rideId)));
        String newRide = Application.getPrefString(R.string.shared_pref_current_ride_id, null);
        assertNotEquals(rideId, newRide);
        assertEquals("draft", server.get("rides", newRide).get("status").getAsString());
    }

    @Test
    public void aStreetWithoutAddressLineIsTakenAndAPlaceWithoutAddressSaysWrongPlace() {
        MainActivity activity = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        GoogleMap googleMap = ((MapFragment) shown(activity).getChildFragmentManager().findFragmentById(R.id.container)).getMap();
        // The address has street, number and city but no address line; the expected pickup
        // "Schansend 7, Zaandam" is built from these parts.
        Address street = new Address(Locale.getDefault());
        street.setThoroughfare("Schansend");
        street.setSubThoroughfare("7");
        street.setLocality("Zaandam");
        street.setLatitude(52.4742);
        street.setLongitude(4.8176);
        // Addresses added to GeocoderShadow.known are answered for their coordinates.
        GeocoderShadow.known.add(street);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.4742, 4.8176), 15));
        awaitPickup(activity, "Schansend 7, Zaandam", "pick_time");

        // A place with coordinates only and no address parts is answered as a lake, and the home
        // shows the wrong-place toast.
        Address lake = new Address(Locale.getDefault());
        lake.setLatitude(52.60);
        lake.setLongitude(5.30);
        GeocoderShadow.known.add(lake);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.60, 5.30), 15));
        run("the wrong place notice", () -> text("wrong_place").equals(ShadowToast.getTextOfLatestToast()));
    }
}
