/*
 * Lets the user pick an address by panning a map under a fixed centre marker. Map callbacks raise
 * and lower the marker, store the centre in currentLatLng, and after a 250 ms delay through
 * mHandler and mCameraChangeRunnable send a geocode to the background executor. That geocode calls
 * getAddress and then setAddressData, which fills the text field and mAddress on the main thread.
 * The confirm button posts the result as a sticky OrderAddressEvent and leaves. activityLoaded,
 * set in onActivityCreated together with mGeocoder, gates the map's location setup.
 */
package com.peldafen.passenger.fragments

import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.events.OrderAddressEvent
import java.io.IOException
import java.util.Locale
import org.greenrobot.eventbus.EventBus

class FragmentAddressMapSelection : BaseFragment() {

	/**
	 * Built in onActivityCreated; because it is lateinit, reading it before then throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var mGeocoder: Geocoder

	private var mIsPickup = false

	//Handler for the delayed geocoding
	internal var mHandler = Handler()

	//Runnable for geocoding the new position on the screen after animation is done
	internal lateinit var mCameraChangeRunnable: Runnable

	//GoogleMap object
	internal lateinit var googleMap: GoogleMap

	//The selected address
	internal var mAddress: Address? = null

	//Boolean value for controlling the map's position changes
	internal var mMapMoved = false

	//Used for storing the current latitude and longitude on the screen for geocoding when the animation is done
	internal var currentLatLng: LatLng? = LatLng(0.0, 0.0)

	//Set once the activity is created and the geocoder is ready
	internal var activityLoaded = false

	//Whether the geocoding Runnable has been created yet
	internal fun hasCameraChangeRunnable() = this::mCameraChangeRunnable.isInitialized

	/**
	 * Returns the marker to scale 1.0 and full opacity over 150 ms, undoing animateMarkerUp.
	 */
	internal fun animateMarkerDown() {

		// The animation starts directly when already on the main thread, and is otherwise posted
		// there through BackgroundExecutor.executeOnMainThread.
		if (Looper.getMainLooper().thread === Thread.currentThread()) {
			requireView().findViewById<ImageView>(R.id.location_marker)?.animate()?.scaleX(1.0f)?.scaleY(1.0f)?.alpha(1.0f)?.setDuration(150)?.start()
		} else {
			BackgroundExecutor.executeOnMainThread {
				requireView().findViewById<ImageView>(R.id.location_marker)?.animate()?.scaleX(1.0f)?.scaleY(1.0f)?.alpha(1.0f)?.setDuration(150)?.start()
			}
		}
	}

	/**
	 * scaleXBy and scaleYBy add 0.5 to the current scale, so a marker at 1.0 grows to 1.5 while
	 * fading to half opacity.
	 */
	internal fun animateMarkerUp() {

		if (Looper.getMainLooper().thread === Thread.currentThread()) {
			requireView().findViewById<ImageView>(R.id.location_marker)?.animate()?.scaleXBy(0.5f)?.scaleYBy(0.5f)?.alpha(0.5f)?.setDuration(150)?.start()
		} else {
			BackgroundExecutor.executeOnMainThread {
				requireView().findViewById<ImageView>(R.id.location_marker)?.animate()?.scaleXBy(0.5f)?.scaleYBy(0.5f)?.alpha(0.5f)?.setDuration(150)?.start()
			}
		}
	}

	//Get the address method
	internal fun getAddress(currentLatLng: LatLng?): android.location.Address? {

		//Define method variable
		var returnAddress: android.location.Address? = null

		//Check if the latlng if valid
		if ((currentLatLng?.latitude ?: 0.0) != 0.0 && (currentLatLng?.longitude ?: 0.0) != 0.0) {
			// Reached only when neither coordinate is 0.0, with a null LatLng counting as 0.0, so
			// (0.0, 29.5) returns null without geocoding.
			this.currentLatLng = currentLatLng

			// Asks for at most one result; an IOException or NullPointerException is printed and
			// the method returns null.
			try {
				//Perform geocoding for the current location
				val addressList = mGeocoder.getFromLocation(currentLatLng?.latitude ?: 0.0, currentLatLng?.longitude ?: 0.0, 1)

				if (!addressList.isEmpty()) {
					//Get address and save it
					val address = addressList[0]
					if (address.hasLatitude() && address.hasLongitude()) {

						//Check important data
						val valid = (address.locality != null && address.locality.isNotEmpty() || (address.subLocality != null && address.subLocality.isNotEmpty())
								|| address.getAddressLine(0) != null)
						if (valid) {
							returnAddress = address
						}
					}
				}
			} catch (e: IOException) {
				e.printStackTrace()
			} catch (e: NullPointerException) {
				e.printStackTrace()
			}
		}

		//Return the address
		return returnAddress
	}

	//Method for saving address data from address object
	internal fun setAddressData(address: android.location.Address) {

		//Create temporary new address object
		val selectedAddress = Address()

		//Get the address data
		if (address.locality != null) {
			// Locality wins over sub-locality; when both are null the city keeps the Address
			// default.
			selectedAddress.city = address.locality
		} else if (address.subLocality != null) {
			selectedAddress.city = address.subLocality
		}

		if (!Utils.isNull(address.thoroughfare)) {
			selectedAddress.streetName = address.thoroughfare
		}

		if (!Utils.isNull(address.postalCode)) {
			selectedAddress.postalCode = address.postalCode
		}

		if (!Utils.isNull(address.subThoroughfare)) {
			selectedAddress.houseNumber = address.subThoroughfare
		}

		if (!Utils.isNull(address.countryCode)) {
			selectedAddress.countryCode = address.countryCode
		}

		if (!Utils.isNull(address.latitude)) {
			selectedAddress.latitude = address.latitude
		}

		if (!Utils.isNull(address.longitude)) {
			selectedAddress.longitude = address.longitude
		}

		if (!Utils.isNull(address.getAddressLine(0))) {
			selectedAddress.internationalAlias = address.getAddressLine(0)
		}

		// This runs from the background geocode, so the view and mAddress are updated together on
		// the main thread; mAddress stays unchanged when nothing valid was found.
		BackgroundExecutor.executeOnMainThread {
			requireView().findViewById<TextInputEditText>(R.id.address_text)?.setText(selectedAddress.addressLine)
			mAddress = selectedAddress
		}
	}

	//Inflate the layout
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_address_map_selection, container, false)
	}

	//Assign all the views and create the view
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

		// MapView needs the fragment lifecycle forwarded to it, with onCreate before getMapAsync;
		// the later overrides forward the rest.
		requireView().findViewById<MapView>(R.id.map_view).onCreate(savedInstanceState)

		//Initialize the map
		requireView().findViewById<MapView>(R.id.map_view).getMapAsync(MapReadyCallback(this))

		// Hint, confirm label and title all switch on mIsPickup, so pickup and destination share
		// this layout.
		with(requireView().findViewById<TextInputLayout>(R.id.address_input)) {
			hint = Utils.capitaliseString(if (mIsPickup) getString("pickup") else getString("destination"))
		}

		// The menu and search buttons both leave without posting an event, discarding any
		// selection.
		requireView().findViewById<FloatingActionButton>(R.id.menu_button).setOnClickListener {
			activity?.supportFragmentManager?.popBackStack()
		}

		requireView().findViewById<Button>(R.id.search_button).setOnClickListener {
			activity?.supportFragmentManager?.popBackStack()
		}

		with(requireView().findViewById<Button>(R.id.confirm_button)) {
			text = Utils.capitaliseString(if (mIsPickup) getString("button_confirm_location") else getString("button_confirm_destination"))
		}

		with(requireView().findViewById<Button>(R.id.search_button)) {
			text = getString("search")
		}

		with(requireView().findViewById<TextView>(R.id.title)) {
			text = Utils.capitaliseString(if (mIsPickup) getString("set_pickup_location") else getString("set_destination_location"))
		}

		requireView().findViewById<Button>(R.id.confirm_button).setOnClickListener {
			// mAddress is null when none was passed in and no geocode succeeded; a sticky post
			// still reaches a subscriber that registers after this fragment pops.
			val event = OrderAddressEvent(mAddress)
			event.isPickup = mIsPickup
			EventBus.getDefault().postSticky(event)
			activity?.supportFragmentManager?.popBackStack()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Without arguments, or without this key, the screen is in destination mode.
		mIsPickup = arguments?.getBoolean(getString(R.string.bundle_pickup_selection), false) ?: false
		// as? yields null when the entry is missing or not an Address, leaving nothing
		// preselected.
		mAddress = arguments?.getSerializable(getString(R.string.bundle_edit_address)) as? Address
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// The Locale keeps only the device language and drops the country, so results come back in
		// that language.
		mGeocoder = Geocoder(requireActivity(), Locale(Locale.getDefault().language))
		// MapReadyCallback checks this before enabling location, and LocationSuccessListener
		// checks it before reading the zoom level.
		activityLoaded = true
	}

	override fun onDestroyView() {
		//The view is already gone by onDestroy, so the map view is destroyed with the fragment's view
		view?.findViewById<MapView>(R.id.map_view)?.onDestroy()
		super.onDestroyView()
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	override fun onLowMemory() {
		super.onLowMemory()
		view?.findViewById<MapView>(R.id.map_view)?.onLowMemory()
	}

	override fun onPause() {
		super.onPause()
		requireView().findViewById<MapView>(R.id.map_view)?.onPause()
	}

	override fun onResume() {
		super.onResume()
		requireView().findViewById<MapView>(R.id.map_view)?.onResume()
	}

	override fun onStop() {
		super.onStop()
		requireView().findViewById<MapView>(R.id.map_view)?.onStop()
	}

	companion object {
		/**
		 * Creates an instance with no arguments, so unless the caller sets them it opens in
		 * destination mode with nothing prefilled.
		 */
		fun getInstance(): FragmentAddressMapSelection {
			return FragmentAddressMapSelection()
		}
	}
}
