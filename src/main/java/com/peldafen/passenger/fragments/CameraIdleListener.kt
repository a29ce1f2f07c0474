package com.peldafen.passenger.fragments

import android.graphics.Point
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.peldafen.passenger.R

//On camera idle listener, called when camera animation is ended
internal class CameraIdleListener(val mapReady: MapReadyCallback) : GoogleMap.OnCameraIdleListener {

	override fun onCameraIdle() {

		//Animate the marker back down and create new Runnable object for geocoding the new position of the cursor on the screen
		mapReady.fragment.animateMarkerDown()

		//Get the cursor coordinates on the screen
		val point = Point()

		point.set(mapReady.fragment.requireView().findViewById<MapView>(R.id.map_view).width / 2, mapReady.fragment.requireView().findViewById<MapView>(R.id.map_view).height / 2)

		//Get the current latlng on the screen using the cursor coordinates
		mapReady.fragment.currentLatLng = mapReady.fragment.googleMap.projection.fromScreenLocation(point)

		//Check if the cameraChange Runnable has been created
		if (mapReady.fragment.hasCameraChangeRunnable()) {

			//If created, remove it and create a new one
			mapReady.fragment.mHandler.removeCallbacks(mapReady.fragment.mCameraChangeRunnable)
		}

		//Re-create the runnable handler object
		mapReady.fragment.mCameraChangeRunnable = CameraIdleRunnable(this)

		//Check if the map has been moved and add a delay for the hander to geocode the new position
		if (mapReady.fragment.mMapMoved) {
			mapReady.fragment.mHandler.postDelayed(mapReady.fragment.mCameraChangeRunnable, 250)
		}
	}
}
