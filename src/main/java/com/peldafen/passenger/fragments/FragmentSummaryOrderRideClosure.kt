/*
 * Confirms an order from a dialog button by sending the ride as a PATCH to rides under the id of
 * the fragment's current ride, with FragmentSummaryOrderRideClosure3 handling the answer: success
 * replaces fragment.mRide and starts payment, failure hides the loader and shows an error on the
 * main thread. The button index is ignored.
 */
package com.peldafen.passenger.fragments

import android.content.DialogInterface
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.Ride

class FragmentSummaryOrderRideClosure (val fragment: FragmentSummary, val ride: Ride) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        //Update the ride on the backend
        Backend.getDefault().patch("rides", this.ride, fragment.mRide.id, FragmentSummaryOrderRideClosure3(fragment))
    }
}
