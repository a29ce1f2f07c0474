// Stand-in for Google Play services Location's com.google.android.gms.location.LocationRequest (the constant used).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private LocationRequest() {
    }
}
