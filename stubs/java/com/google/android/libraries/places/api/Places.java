// Stand-in for the Google Places SDK's com.google.android.libraries.places.api.Places (the SDK is not served and
// needs Google's server): its client answers from the small place list in places.json on the class path.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.internal.LocalPlacesClient;

public final class Places {
    private static volatile boolean initialized;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("API Key must not be null or empty.");
        initialized = true;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (!initialized) throw new IllegalStateException("Places must be initialized first.");
        return new LocalPlacesClient();
    }
}
