/*
 * Builds a square search rectangle centered on a given point.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

import com.google.maps.android.SphericalUtil;

public class BoundsEvent {

    public RectangularBounds bounds;
    public LatLng center;

    public BoundsEvent(LatLng latLng) {
        // A diagonal of 100000·√2 m at headings 225° and 45° puts the south-west and north-east
        // corners about 100 km off on each axis, giving a box roughly 200 km wide.
        bounds = RectangularBounds.newInstance(SphericalUtil.computeOffset(latLng, 100000.0 * Math.sqrt(2.0), 225.0), SphericalUtil.computeOffset(latLng, 100000.0 * Math.sqrt(2.0), 45.0));
        center = latLng;
    }
}
