// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.Marker: a marker the stand-in GoogleMap keeps.
// getPosition/setPosition also serve the "position" Property an ObjectAnimator uses.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private boolean removed;

    /** Made by GoogleMap.addMarker (the real constructor is internal too). */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = latLng;
    }

    public void remove() {
        removed = true;
    }

    /** Stand-in only (not a real member): lets the stand-in GoogleMap drop removed markers. */
    public boolean isRemoved() {
        return removed;
    }
}
