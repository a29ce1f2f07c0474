/*
 * Tests how pickup and destination are chosen on the booking screens: from search suggestions,
 * from the recent addresses, or from the centre of the address map. Each test starts on a home
 * whose located pickup and time choice are fixed by homeAt, opens the destination screen and ends
 * on a screen it reads back. Most checks take the departure and destination from the Ride that
 * summaryRide returns. With "now" a destination leads straight to the summary; with "pick_time" it
 * leads to the time pickers first.
 */
package com.peldafen.passenger.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.fragments.FragmentAddressMapSelection;
import com.peldafen.passenger.fragments.FragmentAddressSelection;
import com.peldafen.passenger.fragments.FragmentOrder;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

/** Jobs 14 and 15: pickup and destination from the suggestions, the recent addresses or the map. */
public class BookingAddressTest extends BookingTest {

    @Test
    public void aSuggestedDestinationForARideNowLeadsToTheSummary() {
        // The last argument is the time choice the home is expected to offer at this pickup; "now"
        // lets a destination lead straight to the summary.
        MainActivity activity = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        FragmentAddressSelection selection = openDestination(activity);
        assertEquals("Dam 1, Amsterdam", text(selection, R.id.pickup_address));
        // The suggestion found for "schiphol" becomes the destination; its full address line is
        // checked below.
        pickSuggestion(selection, R.id.destination_address, "schiphol");

        Ride ride = summaryRide(activity);
        assertEquals("Dam 1, Amsterdam", ride.getDeparture().getAddressLine());
        assertEquals("Evert van de Beekstraat 202, 1118 CP Schiphol, Netherlands", ride.getDestination().getAddressLine());
        assertTrue(ride.isOnDemand());
        assertFalse("the address search's adapters left the event bus", EventBus.getDefault().hasSubscriberForEvent(BoundsEvent.class));
    }

    @Test
    public void withNoTimeYetARecentDestinationLeadsToTheTimeSelectionFirst() {
        // Here the home offers "pick_time", so a chosen destination opens the time pickers before
        // any summary.
        MainActivity activity = homeAt("Schansend", "7", "Zaandam", 52.4742, 4.8176, "pick_time");
        FragmentAddressSelection selection = openDestination(activity);
        pickSuggestion(selection, R.id.destination_address, "rijksmuseum");
        FragmentOrder time = awaitShown(activity, FragmentOrder.class);
        run("the time pickers", () -> time.requireView().findViewById(R.id.pickup_time_container).getVisibility() == View.VISIBLE);

        // The menu button goes back to the address selection, where the destination chosen above
        // now appears as a recent address.
        click(time, R.id.menu_button);
        FragmentAddressSelection again = awaitShown(activity, FragmentAddressSelection.class);
        // The destination is cleared so the recent addresses list is shown instead of the chosen
        // address.
        click(again, R.id.clear_destination);
        RecyclerView recent = again.requireView().findViewById(R.id.recent_addresses);
        run("the recent address", () -> {
            // A new layout is asked for on each poll, since the list's child count only changes
            // after a layout pass.
            recent.requestLayout();
            return recent.getChildCount() == 1;
        });
        assertTrue(texts(recent), texts(recent).contains("Museumstraat 1, 1071 XX Amsterdam, Netherlands"));
        // Tapping the recent address must again lead to the time pickers, because no time has been
        // chosen yet.
        recent.getChildAt(0).performClick();
        FragmentOrder timeAgain = awaitShown(activity, FragmentOrder.class);
        run("the time pickers", () -> timeAgain.requireView().findViewById(R.id.pickup_time_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theMapCentreBecomesTheDestination() {
        MainActivity activity = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        FragmentAddressSelection selection = openDestination(activity);
        click(selection, R.id.select_from_map_button);
        FragmentAddressMapSelection map = awaitShown(activity, FragmentAddressMapSelection.class);
        // the map opens at the device's location
        run("the located address", () -> "Dam 1, Amsterdam".equals(text(map, R.id.address_text)));

        // the user drags the map to another street
        geocoderSays("Museumstraat", "1", "Amsterdam", 52.3600, 4.8852);
        // A one-element array holds the map, because the callback lambda cannot assign to a local
        // variable.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((MapView) map.requireView().findViewById(R.id.map_view)).getMapAsync(m -> googleMap[0] = m);
        run("the map", () -> googleMap[0] != null);
        // Moving the camera stands in for the user's drag; the address of the new centre comes
        // from the geocoder answer set just above.
        googleMap[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.3600, 4.8852), 16));
        run("the centre's address", () -> "Museumstraat 1, Amsterdam".equals(text(map, R.id.address_text)));
        settle(12); // the map's my-location button is laid out after one second
        click(map, R.id.confirm_button);

        // Confirming makes the map centre the destination, while the departure stays the located
        // address.
        Ride ride = summaryRide(activity);
        assertEquals("Museumstraat 1, Amsterdam", ride.getDestination().getAddressLine());
        assertEquals("Dam 1, Amsterdam", ride.getDeparture().getAddressLine());
    }
}
