/*
 * Handles the last known device location. When one is present, the camera animates there over 500
 * ms and mMapMoved is set, so later camera-idle events schedule geocoding; a null location does
 * nothing.
 */
package com.peldafen.passenger.fragments

import android.location.Location
import android.util.TypedValue
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener
import com.peldafen.passenger.R

internal class LocationSuccessListener(private val mapReady: MapReadyCallback) : OnSuccessListener<Location> {

	override fun onSuccess(location: Location?) {

		val zoomLevel = TypedValue()

		//Get the device location
		if (location != null) {

			// Without activityLoaded the TypedValue stays empty, so its float reads 0 and the
			// camera zooms to level 0.
			if (mapReady.fragment.activityLoaded) {
				mapReady.fragment.resources.getValue(R.dimen.zoom_level, zoomLevel, true)
			}

			val moveCameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), zoomLevel.float)
			mapReady.fragment.googleMap.animateCamera(moveCameraUpdate, 500, null)

			//Activate the map move boolean for handling the location changes
			mapReady.fragment.mMapMoved = true
		}
	}
}
