/*
 * Points the map camera at either coordinates or a location string; whichever field is not given
 * stays null.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

public class MapCameraEvent {
    public LatLng mLatLng;
    public String mLocation;

    public MapCameraEvent(LatLng latLng) {
        this.mLatLng = latLng;
    }

    public MapCameraEvent(String location) {
        this.mLocation = location;
    }
}
