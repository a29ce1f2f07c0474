// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.Polyline: a line the stand-in GoogleMap keeps.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private boolean removed;

    /** Made by GoogleMap.addPolyline (the real constructor is internal too). */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        removed = true;
    }

    /** Stand-in only (not a real member): lets the stand-in GoogleMap drop removed lines. */
    public boolean isRemoved() {
        return removed;
    }
}
