/*
 * OkHttp callback for the summary's PATCH of its ride (from FragmentSummary and from the OK button in
 * FragmentSummaryOrderRideClosure). The response body is parsed into a Ride that replaces
 * fragment.mRide before onPerformPayment runs, so payment sees the updated ride. A failure hides the
 * loader and shows the API error, or else the IOException, on the main thread.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Ride
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FragmentSummaryOrderRideClosure3 (private val fragment: FragmentSummary): Callback {

    override fun onFailure(call: Call, e: IOException) {
        val apiError: APIError? = Utils.fromJson(e.message, APIError::class.java)
        fragment.hideLoader("loading")
        //error getting the response
        BackgroundExecutor.executeOnMainThread(object : Runnable {
            override fun run() {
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
}
