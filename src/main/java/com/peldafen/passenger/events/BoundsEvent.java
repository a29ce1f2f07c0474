package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

import l4.a_2;

public class BoundsEvent {

    public RectangularBounds bounds;
    public LatLng center;

    public BoundsEvent(LatLng latLng) {
        bounds = RectangularBounds.newInstance(a_2.a(latLng, 100000.0 * Math.sqrt(2.0), 225.0), a_2.a(latLng, 100000.0 * Math.sqrt(2.0), 45.0));
        center = latLng;
    }
}
