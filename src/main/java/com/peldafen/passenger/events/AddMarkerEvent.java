/*
 * Holds a map position and whether it is the pickup location; both fields are public and can be
 * reassigned.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

public class AddMarkerEvent {
    public LatLng latLng;
    public boolean mIsPickupLocation;

    public AddMarkerEvent(LatLng latLng, boolean pickupLocation) {
        this.latLng = latLng;
        this.mIsPickupLocation = pickupLocation;
    }
}
