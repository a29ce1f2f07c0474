/*
 * A Robolectric shadow that takes the place of Geocoder for tests configured with it. isPresent
 * reports a geocoder, so the app goes on to ask it for addresses. getFromLocation searches the
 * static list known, which BookingTest fills per test and clears before each one, and returns the
 * entry nearest the queried point.
 */
package com.peldafen.passenger.booking;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The device's geocoder for the booking tests: answers the known street address nearest the position (within 1 km). */
@Implements(Geocoder.class)
public class GeocoderShadow {
    /**
     * Shared by every instance, so addresses added before the screen opens are seen by whatever
     * Geocoder the app creates.
     */
    static final List<Address> known = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address best = null;
        // The limit is in plain degrees. An address at 52.3731, 4.8926 queried from 52.3790,
        // 4.8926 is 0.0059 away, under 0.01, so it is returned.
        double bestDistance = 0.01;
        for (Address address : known) {
            // Distance is Math.hypot of the latitude and longitude differences. Because the test
            // is a strict less-than, the first of two equally near entries wins.
            double d = Math.hypot(address.getLatitude() - latitude, address.getLongitude() - longitude);
            if (d < bestDistance) {
                best = address;
                bestDistance = d;
            }
        }
        // No match within the limit gives an empty mutable list rather than null.
        return best == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(best));
    }
}
