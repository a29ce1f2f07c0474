// Stand-in for the Google Places SDK's client implementation (Places.createClient). It answers from the place list
// places.json on the class path (stubs/resources): autocomplete keeps the places whose name + address contain every
// word of the query (case-insensitive), ranks them (name starts with the query, then a name word starts with it,
// then name contains it, then address only; inside the location bias first, then nearer its centre), and returns
// up to 5. fetchPlace looks the id up and fails with ApiException for an unknown id. Tasks are already complete.
package com.google.android.libraries.places.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class LocalPlacesClient implements PlacesClient {
    private static final int MAX_RESULTS = 5;
    private static List<Place> places;

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        final List<Place> all;
        try {
            all = places();
        } catch (Exception e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString())));
        }
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        String[] words = query.split("[\\s,]+");
        List<Place> found = new ArrayList<>();
        if (!query.isEmpty()) {
            for (Place place : all) {
                String text = (place.getName() + " " + place.getAddress()).toLowerCase(Locale.ROOT);
                boolean match = true;
                for (String word : words) match &= text.contains(word);
                if (match) found.add(place);
            }
        }
        LocationBias bias = request.getLocationBias();
        RectangularBounds bounds = bias instanceof RectangularBounds ? (RectangularBounds) bias : null;
        Comparator<Place> order = Comparator.comparingInt((Place p) -> nameRank(p, query, words[0]));
        if (bounds != null) {
            LatLng sw = bounds.getSouthwest();
            LatLng ne = bounds.getNortheast();
            LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            order = order.thenComparing((Place p) -> !inside(p.getLatLng(), sw, ne))
                    .thenComparingDouble((Place p) -> distanceSquared(p.getLatLng(), center));
        }
        // Sorting by name last makes ties come back in the same order on every call.
        order = order.thenComparing(Place::getName);
        Collections.sort(found, order);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : found.subList(0, Math.min(MAX_RESULTS, found.size()))) {
            predictions.add(AutocompletePrediction.builder(place.getId())
                    .setPrimaryText(place.getName())
                    .setSecondaryText(place.getAddress())
                    .setFullText(place.getName() + ", " + place.getAddress())
                    .setPlaceTypes(place.getTypes())
                    .build());
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        final List<Place> all;
        try {
            all = places();
        } catch (Exception e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString())));
        }
        for (Place place : all) {
            if (place.getId().equals(request.getPlaceId())) {
                List<Place.Field> fields = request.getPlaceFields();
                Place result = Place.builder()
                        .setId(fields.contains(Place.Field.ID) ? place.getId() : null)
                        .setName(fields.contains(Place.Field.NAME) ? place.getName() : null)
                        .setAddress(fields.contains(Place.Field.ADDRESS) ? place.getAddress() : null)
                        .setLatLng(fields.contains(Place.Field.LAT_LNG) ? place.getLatLng() : null)
                        .setTypes(fields.contains(Place.Field.TYPES) ? place.getTypes() : null)
                        .build();
                return Tasks.forResult(FetchPlaceResponse.newInstance(result));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR,
                "NOT_FOUND: no place with id " + request.getPlaceId())));
    }

    /** 0: name starts with the query, 1: a name word starts with its first word, 2: name contains it, 3: address only. */
    private static int nameRank(Place place, String query, String firstWord) {
        String name = place.getName().toLowerCase(Locale.ROOT);
        if (name.startsWith(query)) return 0;
        for (String nameWord : name.split("\\s+")) {
            if (nameWord.startsWith(firstWord)) return 1;
        }
        return name.contains(firstWord) ? 2 : 3;
    }

    private static boolean inside(LatLng point, LatLng sw, LatLng ne) {
        return point.latitude >= sw.latitude && point.latitude <= ne.latitude
                && point.longitude >= sw.longitude && point.longitude <= ne.longitude;
    }

    private static double distanceSquared(LatLng a, LatLng b) {
        double dLat = a.latitude - b.latitude;
        // The distance is used only for ordering. Longitude degrees are shrunk by the cosine of
        // the centre's latitude, so a flat distance in degrees stands in for the ground distance.
        // For example, at a centre latitude of 60° one degree of longitude counts as half a
        // degree, which adds 0.25 to the sum.
        double dLng = (a.longitude - b.longitude) * Math.cos(Math.toRadians(b.latitude));
        return dLat * dLat + dLng * dLng;
    }

    /**
     * The list is read once and shared by every client. A failed read leaves the cache null, so
     * the calling request's task fails with INTERNAL_ERROR and the next request reads the file
     * again.
     */
    private static synchronized List<Place> places() throws Exception {
        if (places != null) return places;
        List<Place> list = new ArrayList<>();
        try (InputStream in = LocalPlacesClient.class.getClassLoader().getResourceAsStream("places.json")) {
            if (in == null) throw new IllegalStateException("places.json not found on the class path");
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
                for (JsonElement element : array) {
                    JsonObject o = element.getAsJsonObject();
                    List<Place.Type> types = new ArrayList<>();
                    for (JsonElement type : o.getAsJsonArray("types")) types.add(Place.Type.valueOf(type.getAsString()));
                    list.add(Place.builder()
                            .setId(o.get("id").getAsString())
                            .setName(o.get("name").getAsString())
                            .setAddress(o.get("address").getAsString())
                            .setLatLng(new LatLng(o.get("lat").getAsDouble(), o.get("lng").getAsDouble()))
                            .setTypes(types)
                            .build());
                }
            }
        }
        places = Collections.unmodifiableList(list);
        return places;
    }
}
