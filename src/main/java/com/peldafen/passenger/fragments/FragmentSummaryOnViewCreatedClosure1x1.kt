/*
 * Map marker click listener that reopens address editing, with true for the pickup marker and
 * false for the destination marker.
 */
package com.peldafen.passenger.fragments

import android.util.Log
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class FragmentSummaryOnViewCreatedClosure1x1(private val summary: FragmentSummary) : GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker): Boolean {
        if (marker == summary.mPickupMarker) {
            Log.e("TAG", "onViewCreated: pickupmarkerclick")
            summary.editAddress(true)
        } else if (marker == summary.mDestinationMarker) {
            Log.e("TAG", "onViewCreated: destinationmarkerclick")
            summary.editAddress(false)
        }
        // Returning true consumes every click, so the map's default centring and info window never
        // appear, even for other markers.
        return true
    }
}
