package com.peldafen.passenger.fragments

import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.maps.MapView
import com.peldafen.passenger.R
import com.peldafen.passenger.data.Utils

internal class LocationButtonLayoutRunnable(private val mapReady: MapReadyCallback) : Runnable {
	override fun run() {

		 //Move the location button
		 //Get the location button from the map
		 val locationButton = (mapReady.fragment.requireView().findViewById<MapView>(R.id.map_view).findViewById<View>("1".toInt()).parent as View).findViewById<View>("2".toInt())
		 //Set the button layout
		 val params = locationButton.layoutParams as RelativeLayout.LayoutParams
		 //Align the button to the top and push it down near the bottom of the map
		 params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
		 params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
		 //Set the margins
		 params.setMargins(0, mapReady.fragment.requireView().findViewById<MapView>(R.id.map_view).measuredHeight - Utils.dpToPx(50), 180, 0)
		 locationButton.requestLayout()
	}
}
