/*
 * Screen where the user picks an address through autocomplete, gives it a name, and stores it as a
 * favorite through Utils.savePlace before popping the back stack. Creation arguments decide
 * whether it overwrites the entry at a given position or adds a new one, and they may prefill the
 * address. The address comes from one of three sources: POI and Address suggestions set it
 * directly, while Google place predictions are handed to GetPlace on a background thread.
 * Separately, the onEvent subscriber replaces the address whenever an OrderAddressEvent carries
 * one. The fragment registers with the default EventBus in onCreate and onResume and unregisters
 * in onStop.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.material.textfield.TextInputLayout
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.GetPlace
import com.peldafen.passenger.data.ToolbarMode
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.data.models.POI
import com.peldafen.passenger.events.MapCameraEvent
import com.peldafen.passenger.events.OrderAddressEvent
import com.peldafen.passenger.views.CustomAutoComplete
import com.peldafen.passenger.views.MenuToolbar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FragmentAddSavedPlace : BaseFragment() {
    companion object {
        fun getInstance(): FragmentAddSavedPlace {
            return FragmentAddSavedPlace()
        }
    }

    private lateinit var mPickupAdapter: AutoCompleteAdapter
    private var isEdit: Boolean = false
    /**
     * Bundle.getInt returns 0 for a missing key, so this is null only when there are no arguments;
     * it is read only in edit mode.
     */
    private var editPosition: Int? = null
    /**
     * The place to be saved, set from the arguments, a list pick, or an OrderAddressEvent; saving
     * is ignored while it is null.
     */
    private var address: Address? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments at all, the Elvis fallback leaves the screen in add mode.
        isEdit = arguments?.getBoolean(getString(R.string.bundle_edit_saved_place), false) ?: false
        editPosition = arguments?.getInt(getString(R.string.bundle_saved_place_position))
        address = arguments?.getSerializable(getString(R.string.bundle_saved_place)) as Address?

        EventBus.getDefault().register(this)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_saved_place, container, false)
    }

    /**
     * EventBus calls this for each OrderAddressEvent; a null model leaves the current address
     * untouched.
     */
    @Subscribe
    fun onEvent(event: OrderAddressEvent) {
        event.mAddressModel?.let {
            address = it
        }
    }

    override fun onResume() {
        super.onResume()
        // onCreate has already registered, and EventBus throws if the same subscriber registers
        // twice, so the check comes first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // The guard keeps the unregister call paired with the conditional registration in
        // onResume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageButton>(R.id.clear_name).setOnClickListener {
            requireView().findViewById<CustomAutoComplete>(R.id.saved_place_name).setText("")
        }
        requireView().findViewById<ImageButton>(R.id.address_clear).setOnClickListener {
            requireView().findViewById<CustomAutoComplete>(R.id.saved_place_address).setText("")
        }
        requireView().findViewById<TextInputLayout>(R.id.saved_place_search).setHint(getString("address"))
        requireView().findViewById<TextInputLayout>(R.id.saved_place_name_container).setHint(getString("name"))
        requireView().findViewById<Button>(R.id.save).setText(getString("button_save"))

        mPickupAdapter = AutoCompleteAdapter(requireContext(), false)
        // In edit mode the fields start from the stored alias and synonym; otherwise both are
        // empty.
        requireView().findViewById<CustomAutoComplete>(R.id.saved_place_address).setText(address?.getInternationalAlias()
                ?: "")
        requireView().findViewById<CustomAutoComplete>(R.id.saved_place_name).setText(address?.synonym ?: "")

        requireView().findViewById<CustomAutoComplete>(R.id.saved_place_address).setAdapter(mPickupAdapter)
        requireView().findViewById<CustomAutoComplete>(R.id.saved_place_address).setOnItemClickListener { _, _, position, _ ->
            val item = mPickupAdapter.getItem(position)
            // For a POI, its embedded address is taken and then given the POI code and GPS
            // coordinates as strings.
            if (item is POI) {
                val latLng = LatLng(item.gps.latitude, item.gps.longitude)
                EventBus.getDefault().post(MapCameraEvent(latLng))
                address = item.address
                address?.setPoiCode(item.code)
                address?.setLatitude("" + item.gps.latitude)
                address?.setLongitude("" + item.gps.longitude)
            } else if (item is Address) {
                // An Address suggestion must carry latitude and longitude; a null value throws
                // here.
                val latLng = LatLng(item.latitude!!.toDouble(), item.longitude!!.toDouble())
                EventBus.getDefault().post(MapCameraEvent(latLng))
                address = item
            } else {
                // Any other item is cast to a prediction, and the cast throws if it is a different
                // type.
                val prediction = item as AutocompletePrediction
                val placeId = prediction.placeId
                var isAirport = false
                // For example, a prediction with the types [ESTABLISHMENT, AIRPORT] sets isAirport
                // at index 1 and stops the scan.
                for (index in 0 until prediction.placeTypes.size) {
                    if (prediction.placeTypes[index] == Place.Type.AIRPORT) {
                        isAirport = true
                        break
                    }
                }
                // Resolve the place details off the main thread
                BackgroundExecutor.executeOnBackground(Runnable {
                    GetPlace(placeId, isAirport).run()
                })
            }
        }
        // The clear button is visible only while the address field has focus.
        requireView().findViewById<CustomAutoComplete>(R.id.saved_place_address).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                requireView().findViewById<ImageButton>(R.id.address_clear).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageButton>(R.id.address_clear).visibility = View.GONE
            }
        }
        requireView().findViewById<Button>(R.id.save).setOnClickListener {
            // Saving needs both an address and a non-empty name; otherwise the click does nothing.
            if (address != null && requireView().findViewById<CustomAutoComplete>(R.id.saved_place_name).text.toString().isNotEmpty()) {
                address?.synonym = requireView().findViewById<CustomAutoComplete>(R.id.saved_place_name).text.toString()
                var type = ArrayList<String>()
                type.add("favorite")
                // Replaces any existing types with the single type "favorite".
                address?.setType(type)
                // Edit mode overwrites the entry at editPosition; add mode passes null.
                if (isEdit) {
                    Utils.savePlace(address, editPosition)
                } else {
                    Utils.savePlace(address, null)
                }
                activity?.supportFragmentManager!!.popBackStack()
            }
        }

        requireView().findViewById<MenuToolbar>(R.id.toolbar).apply {
            setMode(ToolbarMode.BACK)
            setLogo(R.drawable.back_arrow)
            setTitle(getString("add_saved_place"))
            setCallVisablility(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each onViewCreated builds a new adapter, so the adapter tied to this view is
        // unregistered from EventBus when the view is destroyed.
        EventBus.getDefault().unregister(mPickupAdapter)
    }
}
