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

    override fun onMapReady(googleMap: GoogleMap) {
        //Change Zoom levels max
        val outValue = TypedValue()
        // Max zoom is read from a dimension resource as a raw float, and min zoom is fixed at 8.
        fragment.resources.getValue(R.dimen.max_zoom_level, outValue, true)
        googleMap.setMaxZoomPreference(outValue.float)
        googleMap.setMinZoomPreference(8f)

        //disable/enable gesture features
        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        googleMap.uiSettings.isCompassEnabled = false
        googleMap.uiSettings.isScrollGesturesEnabled = true
        googleMap.uiSettings.isZoomControlsEnabled = false
        googleMap.uiSettings.isMyLocationButtonEnabled = false
        googleMap.uiSettings.isTiltGesturesEnabled = false
        googleMap.uiSettings.isMapToolbarEnabled = false
        googleMap.uiSettings.isZoomGesturesEnabled = true

        //Enable the markers click event
        googleMap.setOnMarkerClickListener(FragmentSummaryOnViewCreatedClosure1x1(fragment))

        fragment.mGoogleMap = googleMap//add the new google maps to the object we have declared
        fragment.mGoogleMap.setPadding(Utils.dpToPx(24), Utils.dpToPx(92), Utils.dpToPx(24), Utils.dpToPx(24))

        //add the markers to the map once the map view has been measured
        if (fragment.view!!.findViewById<MapView>(R.id.map_view)?.measuredWidth ?: -1 > 0 && fragment.view!!.findViewById<MapView>(R.id.map_view)?.measuredHeight ?: -1 > 0) {
            fragment.addMarkers()
        }
    }
}
