/*
 * Requests the ID, address and coordinates of one place from the Places client and, on success,
 * posts them as an Address; a failure is only logged, so no event follows.
 */
package com.peldafen.passenger.data;

import android.util.Log;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.events.OrderAddressEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * Fetches the details of a picked place and posts it as an address (OrderAddressEvent, not sticky).
 */
public class GetPlace {

    private static final String TAG = "GetPlace";

    private final String mPlaceId;
    private final boolean mIsAirport;

    public GetPlace(String placeId, boolean isAirport) {
        mPlaceId = placeId;
        mIsAirport = isAirport;
    }

    public void run() {
        // Only these three fields are requested, and the success listener reads exactly them;
        // reading another Place field needs it added here.
        final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG);
        final FetchPlaceRequest request = FetchPlaceRequest.builder(mPlaceId, placeFields).build();

        Application.getSharedInstance().getPlacesClient().fetchPlace(request)
                .addOnSuccessListener((response) -> {
                    final Place place = response.getPlace();
                    Address address = new Address(place.getLatLng().latitude, place.getLatLng().longitude, place.getId(), place.getAddress());
                    if (mIsAirport) {
                        // Airport picks are tagged with the poi code "airport"; other places keep
                        // the Address default.
                        address.setPoiCode("airport");
                    }
                    EventBus.getDefault().post(new OrderAddressEvent(address));
                })
                .addOnFailureListener((exception) -> Log.e(TAG, "Place not found: " + exception.getMessage()));
    }
}
