/*
 * Receives the reply to a ride update. On success, the returned ride replaces summary.mRide and
 * processOrderRequest is called directly. On failure, the loader is hidden through
 * executeOnMainThread and an APIError parsed from the exception message is shown, falling back to
 * the exception itself.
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

class FragmentSummaryOnActivityResultOnResponseClosure2x1x1(private val summary: FragmentSummary) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        BackgroundExecutor.executeOnMainThread(object : Runnable {
            override fun run() {
                summary.hideLoader("loading")
                val error = Utils.fromJson(e.message, APIError::class.java)
                if (error == null || summary.showError(error) == null) summary.showError(e)
            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body!!.string()
        summary.mRide = Utils.fromJson(responseBody, Ride::class.java) as Ride
        summary.processOrderRequest()
    }

}
