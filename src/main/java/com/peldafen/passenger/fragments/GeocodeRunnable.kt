package com.peldafen.passenger.fragments

internal class GeocodeRunnable(private val cameraIdleRunnable: CameraIdleRunnable) : Runnable {
	override fun run() {

		val fragment = cameraIdleRunnable.cameraIdleListener.mapReady.fragment

		//Get the address
		val address = fragment.getAddress(fragment.currentLatLng)

		if (address != null) {

			//Reset the latlng data to the same as the cursor latlng
			address.latitude = fragment.currentLatLng?.latitude ?: 0.0
			address.longitude = fragment.currentLatLng?.longitude ?: 0.0

			//Set address data to activity objects and the views
			fragment.setAddressData(address)
		}
	}
}
