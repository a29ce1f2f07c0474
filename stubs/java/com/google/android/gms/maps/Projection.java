// Stand-in for Google Play services Maps' com.google.android.gms.maps.Projection: Web Mercator maths around the
// camera target, which sits at the centre of the map view inside its padding (256 dp world tile at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final double centerX;
    private final double centerY;
    private final double worldSize;

    Projection(CameraPosition camera, double centerX, double centerY, float density) {
        this.camera = camera;
        this.centerX = centerX;
        this.centerY = centerY;
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mercatorX(camera.target.longitude) * worldSize + (point.x - centerX);
        double y = mercatorY(camera.target.latitude) * worldSize + (point.y - centerY);
        return new LatLng(latitudeOf(y / worldSize), x / worldSize * 360.0 - 180.0);
    }

    /** x of a longitude on a world of size 1. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** y of a latitude on a world of size 1 (0 at the top). */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** latitude of a y on a world of size 1. */
    static double latitudeOf(double y) {
        return 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }
}
