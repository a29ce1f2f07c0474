package com.peldafen.passenger.fragments

import com.google.android.gms.maps.GoogleMap

//On camera start listener, called when camera animation starts
internal class CameraMoveStartedListener(private val mapReady: MapReadyCallback) : GoogleMap.OnCameraMoveStartedListener {

	override fun onCameraMoveStarted(reason: Int) {
		//Animate the marker up
		mapReady.fragment.animateMarkerUp()
	}
}
