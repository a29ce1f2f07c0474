package com.peldafen.passenger.fragments

import android.view.View
import android.widget.AdapterView
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.GetPlace
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.data.models.POI
import com.peldafen.passenger.events.OrderAddressEvent
import org.greenrobot.eventbus.EventBus

/**
 * A suggestion picked in the pickup field of the address selection (or the destination field, see
 * DestinationItemClickListener). A POI or a saved Address is handed on at once as an OrderAddressEvent;
 * a Places prediction is resolved by GetPlace in the background, which posts that event.
 */
open class PickupItemClickListener(private val fragment: FragmentAddressSelection, private val isPickup: Boolean = true) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = (if (isPickup) fragment.mPickupAdapter else fragment.mDestinationAdapter).getItem(position)
        val address: Address? = when (item) {
            is POI -> item.address?.also {
                it.setPoiCode(item.code)
                it.setLatitude("" + item.gps.latitude)
                it.setLongitude("" + item.gps.longitude)
            }
            is Address -> item
            else -> null
        }
        if (address != null) {
            val event = OrderAddressEvent(address)
            event.setPickup(isPickup)
            EventBus.getDefault().postSticky(event)
        } else if (item is AutocompletePrediction) {
            val isAirport = item.placeTypes.contains(Place.Type.AIRPORT)
            fragment.mGetPlaceIsPickUp = isPickup
            BackgroundExecutor.executeOnBackground(Runnable { GetPlace(item.placeId, isAirport).run() })
        }
    }
}
