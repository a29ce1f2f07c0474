// Stand-in for the Google Places SDK's com.google.android.libraries.places.api.model.LocationBias.
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
