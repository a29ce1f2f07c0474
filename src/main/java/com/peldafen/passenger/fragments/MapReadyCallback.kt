package com.peldafen.passenger.fragments

import android.annotation.SuppressLint
import android.os.Handler
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

//OnMapReadyCallback for dealing with the map events
class MapReadyCallback(val fragment: FragmentAddressMapSelection) : OnMapReadyCallback {


	@SuppressLint("MissingPermission")
	override fun onMapReady(map: GoogleMap) {
		//Assign the map to the fragment object
		fragment.googleMap = map

		//Give default cameraPosition
		val cameraPosition = CameraPosition.Builder().target(LatLng(41.266483, 29.507482)).zoom(11f).build()

		//Assign camera position to the camera update field
		val cameraPositionUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)

		//Move the camera to default location on the map
		fragment.googleMap.moveCamera(cameraPositionUpdate)

		//Set the location button visibility
		if (fragment.activityLoaded) {
			fragment.googleMap.isMyLocationEnabled = true

			//Assign location
			LocationServices.getFusedLocationProviderClient(fragment.requireActivity()).lastLocation.addOnSuccessListener(LocationSuccessListener(this))

			//Move the location button once the map is laid out
			Handler().postDelayed(LocationButtonLayoutRunnable(this), 1000)

			//Create animation listener
			fragment.googleMap.setOnCameraMoveStartedListener(CameraMoveStartedListener(this))

			fragment.googleMap.setOnCameraIdleListener(CameraIdleListener(this))
		}
	}
}
