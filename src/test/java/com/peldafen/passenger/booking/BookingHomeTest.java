package com.peldafen.passenger.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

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

/** Job 12: the booking home makes (or resumes) a draft ride, takes the map's position as pickup, asks the ETA. */
public class BookingHomeTest extends BookingTest {

    private View home(MainActivity activity) {
        return shown(activity) instanceof FragmentOrder ? shown(activity).getView() : null;
    }

    private void awaitPickup(MainActivity activity, String address, String time) {
        run("pickup " + address + " at " + time, () -> home(activity) != null
                && address.equals(text(home(activity), R.id.pickup_address))
                && t(time).equals(text(home(activity), R.id.pickup_time_text)));

    }

    @Test
    public void homeTakesTheLocatedPickupAndOffersARideNow() {
        deviceAt(52.3731, 4.8926);
        geocoderSays("Dam", "1", "Amsterdam", 52.3731, 4.8926);
        MainActivity activity = openHome();
        awaitPickup(activity, "Dam 1, Amsterdam", "now");

        String rideId = Application.getPrefString(R.string.shared_pref_current_ride_id, null);
        JsonObject ride = server.get("rides", rideId);
        assertEquals("draft", ride.get("status").getAsString());
        String orderId = Application.getPrefString(R.string.shared_pref_current_order_id, null);
        assertEquals(orderId, ride.get("orderId").getAsString());
        assertEquals(userId, server.get("orders", orderId).get("userId").getAsString());
        assertEquals(t("where_to"), text(home(activity), R.id.destination_address));
    }

    @Test
    public void theEtaAtTheMapCentreDecidesBetweenNowAndPickATime() {
        deviceAt(52.3731, 4.8926);
        geocoderSays("Dam", "1", "Amsterdam", 52.3731, 4.8926);
        MainActivity activity = openHome();
        awaitPickup(activity, "Dam 1, Amsterdam", "now");
        MapFragment map = (MapFragment) shown(activity).getChildFragmentManager().findFragmentById(R.id.container);
        GoogleMap googleMap = map.getMap();

        // 11 km from the nearest taxi: more than ten minutes away
        geocoderSays("Schansend", "7", "Zaandam", 52.4742, 4.8176);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.4742, 4.8176), 15));
        awaitPickup(activity, "Schansend 7, Zaandam", "pick_time");

        geocoderSays("Damrak", "1", "Amsterdam", 52.3747, 4.8966);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.3747, 4.8966), 15));
        awaitPickup(activity, "Damrak 1, Amsterdam", "now");

        // no car within reach: the backend answers NO_CARS_ONLINE
        geocoderSays("Machlaan", "14", "Eelde", 53.1197, 6.5794);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.1197, 6.5794), 15));
        awaitPickup(activity, "Machlaan 14, Eelde", "pick_time");
    }

    @Test
    public void aDraftRideIsResumedAndABookedOneStartsOver() {
        deviceAt(52.3731, 4.8926);
        geocoderSays("Dam", "1", "Amsterdam", 52.3731, 4.8926);
        MainActivity first = openHome();
        awaitPickup(first, "Dam 1, Amsterdam", "now");
        String rideId = Application.getPrefString(R.string.shared_pref_current_ride_id, null);

        MainActivity again = openHome();
        awaitPickup(again, "Dam 1, Amsterdam", "now");
        assertEquals(rideId, Application.getPrefString(R.string.shared_pref_current_ride_id, null));

        server.setRideStatus(rideId, "requested");
        MainActivity later = openHome();
        awaitPickup(later, "Dam 1, Amsterdam", "now");
        run("a new draft ride", () -> !rideId.equals(Application.getPrefString(R.string.shared_pref_current_ride_id, rideId)));
        String newRide = Application.getPrefString(R.string.shared_pref_current_ride_id, null);
        assertNotEquals(rideId, newRide);
        assertEquals("draft", server.get("rides", newRide).get("status").getAsString());
    }
}
