/*
 * Part of the stand-in for the app's REST backend (https://passengerapp.dispatchapi.io/v3/api) and for the
 * Directions-style route service: route, distance, duration, fare and vehicle-position maths.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Geo {

    /** average city speed used for durations: 30 km/h */
    static final double SPEED_MPS = 30000.0 / 3600.0;

    private Geo() {
    }

    /** great-circle distance in metres */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** initial compass bearing in degrees (0..360) */
    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** seconds to drive the given distance at the average speed */
    static long duration(double metres) {
        return Math.round(metres / SPEED_MPS);
    }

    static double lerp(double a, double b, double f) {
        return a + (b - a) * Math.max(0, Math.min(1, f));
    }

    static JsonObject latLng(String latKey, String lngKey, double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty(latKey, lat);
        o.addProperty(lngKey, lng);
        return o;
    }

    static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    static String kmText(double metres) {
        return metres < 1000 ? Math.round(metres) + " m" : String.format(java.util.Locale.US, "%.1f km", metres / 1000);
    }

    static String minText(long seconds) {
        long m = Math.max(1, Math.round(seconds / 60.0));
        return m + (m == 1 ? " min" : " mins");
    }

    /** Eta JSON (distance, duration, duration_in_traffic) for a drive of the given length */
    static JsonObject eta(double metres) {
        long s = duration(metres);
        JsonObject eta = new JsonObject();
        eta.add("distance", textValue(kmText(metres), Math.round(metres)));
        eta.add("duration", textValue(minText(s), s));
        long traffic = Math.round(s * 1.2);
        eta.add("duration_in_traffic", textValue(minText(traffic), traffic));
        return eta;
    }

    /**
     * Fare in cents for a vehicle type config: start fee + per km + per minute, at least the minimum fare,
     * rounded to 10 cents.
     */
    static long fare(JsonObject type, double metres) {
        double km = metres / 1000.0;
        double minutes = duration(metres) / 60.0;
        double cents = type.get("startFee").getAsLong() + km * type.get("perKm").getAsLong()
                + minutes * type.get("perMinute").getAsLong();
        cents = Math.max(cents, type.get("minimumFare").getAsLong());
        return Math.round(cents / 10.0) * 10;
    }

    /**
     * Directions-style answer: an L-shaped path (first along the latitude, then along the longitude) split
     * into steps of equal length.
     */
    static JsonObject directions(double lat1, double lng1, double lat2, double lng2, int stepCount) {
        double leg1 = distance(lat1, lng1, lat2, lng1);
        double leg2 = distance(lat2, lng1, lat2, lng2);
        double total = leg1 + leg2;
        // arc positions of the step ends: equal parts, plus the corner
        java.util.TreeSet<Double> cuts = new java.util.TreeSet<>();
        int n = total < 1 ? 1 : stepCount;
        for (int i = 0; i <= n; i++) cuts.add(total * i / n);
        if (leg1 > 1 && leg2 > 1) cuts.add(leg1);
        JsonArray steps = new JsonArray();
        double[] prev = null;
        for (double along : cuts) {
            double[] p = along <= leg1
                    ? new double[]{leg1 > 0 ? lerp(lat1, lat2, along / leg1) : lat2, lng1}
                    : new double[]{lat2, leg2 > 0 ? lerp(lng1, lng2, (along - leg1) / leg2) : lng2};
            if (prev != null) steps.add(step(prev, p));
            prev = p;
        }
        if (steps.size() == 0) steps.add(step(new double[]{lat1, lng1}, new double[]{lat2, lng2}));
        JsonObject leg = new JsonObject();
        leg.add("distance", textValue(kmText(total), Math.round(total)));
        leg.add("duration", textValue(minText(duration(total)), duration(total)));
        leg.add("start_location", latLng("lat", "lng", lat1, lng1));
        leg.add("end_location", latLng("lat", "lng", lat2, lng2));
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.addProperty("summary", "route of " + kmText(total));
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.add("routes", routes);
        return answer;
    }

    private static JsonObject step(double[] from, double[] to) {
        double d = distance(from[0], from[1], to[0], to[1]);
        JsonObject s = new JsonObject();
        s.add("start_location", latLng("lat", "lng", from[0], from[1]));
        s.add("end_location", latLng("lat", "lng", to[0], to[1]));
        s.add("distance", textValue(kmText(d), Math.round(d)));
        s.add("duration", textValue(minText(duration(d)), duration(d)));
        s.addProperty("travel_mode", "DRIVING");
        return s;
    }
}
