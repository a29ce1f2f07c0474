// Stand-in for Google Play services Maps' com.google.android.gms.maps.CameraUpdate: a camera move the stand-in
// GoogleMap resolves against its current camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera this update leads to (before the map applies its zoom limits). */
    CameraPosition resolve(CameraPosition current, float density, float maxZoom) {
        if (position != null) return position;
        // newLatLngBounds: centre of the bounds, the largest zoom that fits them in width x height minus padding
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double lngSpan = east >= west ? east - west : east + 360.0 - west;
        double northY = Projection.mercatorY(bounds.northeast.latitude);
        double southY = Projection.mercatorY(bounds.southwest.latitude);
        LatLng center = new LatLng(Projection.latitudeOf((northY + southY) / 2.0), west + lngSpan / 2.0);
        double tile = 256.0 * density;
        double zoomX = Math.log((width - 2.0 * padding) / tile / (lngSpan / 360.0)) / Math.log(2);
        double zoomY = Math.log((height - 2.0 * padding) / tile / Math.abs(southY - northY)) / Math.log(2);
        double zoom = Math.min(zoomX, zoomY);
        if (Double.isNaN(zoom) || zoom > maxZoom) zoom = maxZoom;
        return new CameraPosition(center, (float) zoom, current.tilt, current.bearing);
    }
}
