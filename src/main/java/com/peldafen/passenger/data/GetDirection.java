/*
 * Builds a route request from the origin and destination, runs it on the background executor, and
 * hands the result to the main thread. The constructor only stores its inputs, execute starts the
 * work, getLines makes the network call and walks the JSON, and getLatLng reads one location
 * object. When the URL, an endpoint, the response or its JSON can't be used, the posted list is
 * empty rather than a partial route.
 */
package com.peldafen.passenger.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.events.AddPolyLineEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the route between two points from a Directions-style web service (setting directions.url) off the
 * main thread and posts it on the main thread as an AddPolyLineEvent: one two-point line per step of the route
 * (no line when the route can't be had).
 */
public class GetDirection {

    private static final String TAG = "GetDirection";

    private final Context mContext;
    private final LatLng mOrigin;
    private final LatLng mDestination;

    public GetDirection(Context context, LatLng origin, LatLng destination) {
        // Holds the application context so the background request does not keep an Activity alive;
        // a null context falls back to the shared Application.
        mContext = context != null ? context.getApplicationContext() : Application.getSharedInstance();
        mOrigin = origin;
        mDestination = destination;
    }

    public void execute() {
        BackgroundExecutor.executeOnBackground(() -> {
            final List<PolylineOptions> lines = getLines();
            // Posting from the main looper means EventBus subscribers in the default posting mode
            // run on the UI thread, where map polylines can be added.
            new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new AddPolyLineEvent(lines)));
        });
    }

    private List<PolylineOptions> getLines() {
        List<PolylineOptions> lines = new ArrayList<>();
        // The endpoint can be replaced through the directions.url system property; a malformed
        // value parses to null and yields an empty list.
        HttpUrl url = HttpUrl.parse(System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/json"));
        if (url == null || mOrigin == null || mDestination == null) {
            return lines;
        }
        // Coordinates are sent as "lat,lng" text, e.g. origin 52.37, 4.89 becomes
        // origin=52.37,4.89, with the comma URL-encoded by the builder.
        url = url.newBuilder()
                .addQueryParameter("origin", String.format(Locale.ROOT, "%s,%s", mOrigin.latitude, mOrigin.longitude))
                .addQueryParameter("destination", String.format(Locale.ROOT, "%s,%s", mDestination.latitude, mDestination.longitude))
                .addQueryParameter("key", mContext.getString(R.string.google_maps_api_key))
                .build();

        // A blocking call works here because getLines runs on the background thread;
        // try-with-resources closes the response.
        try (Response response = Backend.getDefault().createClient().newCall(new Request.Builder().url(url).get().build()).execute()) {
            JsonObject json = Utils.fromJson(response.body().string(), JsonObject.class);
            // A body that is not JSON parses to null, and a missing or empty routes array returns
            // the empty list without logging.
            if (json == null || !json.has("routes") || json.getAsJsonArray("routes").size() == 0) {
                return lines;
            }
            float width = mContext.getResources().getInteger(R.integer.route_line_width);
            int color = ContextCompat.getColor(mContext, R.color.route_color);
            // Only the first route is drawn; its legs and their steps are walked in order, so the
            // lines follow the route from origin to destination.
            JsonObject route = json.getAsJsonArray("routes").get(0).getAsJsonObject();
            for (JsonElement leg : route.getAsJsonArray("legs")) {
                JsonArray steps = leg.getAsJsonObject().getAsJsonArray("steps");
                for (JsonElement step : steps) {
                    lines.add(new PolylineOptions()
                            .add(getLatLng(step.getAsJsonObject().getAsJsonObject("start_location")),
                                    getLatLng(step.getAsJsonObject().getAsJsonObject("end_location")))
                            .width(width)
                            .color(color)
                            .geodesic(true));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "route not found", e);
            // A missing key or wrong type in the JSON throws inside the loop; clearing drops the
            // lines already built so half a route is never posted.
            lines.clear();
        }
        return lines;
    }

    private static LatLng getLatLng(JsonObject location) {
        // A missing lat or lng key throws a NullPointerException, which getLines catches.
        return new LatLng(location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
    }
}
