/*
 * Confirms an order from a dialog button by sending the ride as a PATCH to rides under the id of
 * the fragment's current ride. Success replaces fragment.mRide with the parsed response and starts
 * payment. Failure hides the loader and shows an error on the main thread. The button index is
 * ignored.
 */
package com.peldafen.passenger.fragments

import android.content.DialogInterface
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Ride
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FragmentSummaryOrderRideClosure (val fragment: FragmentSummary, val ride: Ride) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        //Update the ride on the backend
        Backend.getDefault().patch("rides", this.ride, fragment.mRide.id, object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The exception message is tried as API error JSON, and this is null when it does
                // not parse into an APIError.
                val apiError: APIError? = Utils.fromJson(e.message, APIError::class.java) as? APIError
                fragment.hideLoader("loading")
                //error getting the response
                BackgroundExecutor.executeOnMainThread(object : Runnable {
                    override fun run() {
                        // Falls back to the IOException when there is no API error or showError
                        // returns null for it.
                        if (apiError == null || fragment.showError(apiError) == null)
                            fragment.showError(e)
                    }
                })
            }

            override fun onResponse(call: Call, response: Response) {
                //Set the response to the mRide object
                fragment.mRide = Utils.fromJson(response.body!!.string(), Ride::class.java) as Ride
                fragment.onPerformPayment()//proceed with the payment
            }
        })
    }
}
