/*
 * Sets up the summary screen's map once Google Maps reports it ready: zoom bounds, allowed
 * gestures, the marker click listener and padding. It then stores the map on the fragment, and
 * places markers here only if the map view already has a nonzero size.
 */
package com.peldafen.passenger.fragments

import android.util.TypedValue
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.peldafen.passenger.R
import com.peldafen.passenger.data.Utils

class FragmentSummaryOnViewCreatedClosure (private val fragment: FragmentSummary): OnMapReadyCallback {

    override fun onMapReady(it: GoogleMap) {
        //Change Zoom levels max
        val outValue = TypedValue()
        // Max zoom is read from a dimension resource as a raw float, and min zoom is fixed at 8.
        fragment.resources.getValue(R.dimen.max_zoom_level, outValue, true)
        it.setMaxZoomPreference(outValue.float)
        it.setMinZoomPreference(8f)

        //disable/enable gesture features
        it.mapType = GoogleMap.MAP_TYPE_NORMAL
        it.uiSettings.isCompassEnabled = false
        it.uiSettings.isScrollGesturesEnabled = true
        it.uiSettings.isZoomControlsEnabled = false
        it.uiSettings.isMyLocationButtonEnabled = false
        it.uiSettings.isTiltGesturesEnabled = false
        it.uiSettings.isMapToolbarEnabled = false
        it.uiSettings.isZoomGesturesEnabled = true

        //Enable the markers click event
        it.setOnMarkerClickListener(FragmentSummaryOnViewCreatedClosure1x1(fragment))

        fragment.mGoogleMap = it//add the new google maps to the object we have declared
        fragment.mGoogleMap.setPadding(Utils.dpToPx(24), Utils.dpToPx(92), Utils.dpToPx(24), Utils.dpToPx(24))

        //add the markers to the map once the map view has been measured
        if (fragment.view!!.findViewById<MapView>(R.id.map_view)?.measuredWidth ?: -1 > 0 && fragment.view!!.findViewById<MapView>(R.id.map_view)?.measuredHeight ?: -1 > 0) {
            fragment.addMarkers()
        }
    }
}
