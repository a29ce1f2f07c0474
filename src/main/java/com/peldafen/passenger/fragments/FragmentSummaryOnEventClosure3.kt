/*
 * Handles the reply to a payment authorisation request. A resultCode of "authorised" continues the
 * order, choosing between a ride patch, processOrderRequest and processOrder. This happens only
 * when no order is already in progress. Any other reply hides the loader and shows a 3DS error
 * dialog. Failures show either a dedicated dialog for the "ADYEN_VALIDATION" code or the generic
 * error display.
 */
package com.peldafen.passenger.fragments

import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Ride
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class FragmentSummaryOnEventClosure3(private val summary: FragmentSummary) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        summary.hideLoader("loading")

        // Process error message
        val apiError = Utils.fromJson(e.message, APIError::class.java)

        BackgroundExecutor.executeOnMainThread(Runnable {
            if (apiError != null) {
                // The "ADYEN_VALIDATION" code gets its own dialog instead of the generic
                // showError.
                if ("ADYEN_VALIDATION" == apiError.code) {
                    AlertDialog.Builder(summary.activity!!)
                            .setTitle(summary.getString("adyen_validation_error"))
                            .setMessage(summary.getString("adyen_validation_message"))
                            .setPositiveButton(summary.getString("ok"), null).show()
                } else {
                    summary.showError(apiError)
                }
            } else {
                summary.showError(e)
            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        val resultBody = response.body!!

        // Map response to some object
        val jsonResult = Utils.fromJson(resultBody.string(), JsonObject::class.java) as JsonObject

        // A body without resultCode skips straight to the error dialog below.
        if (jsonResult.has("resultCode")) {
            val codeElement = jsonResult.get("resultCode")

            // If the code is "authorised" but mProcessingOrder is already true, no branch runs and
            // the code falls through to the 3DS error dialog.
            if ("authorised".equals(codeElement.asString, ignoreCase = true) && !summary.mProcessingOrder) {
                if (summary.mRide.onDemand && summary.mSelectedVehicleType?.isAlternative() == true) {
                    val ride = Ride()
                    ride.companyId = summary.mSelectedVehicleType?.companyId
                    // The ride's companyId is patched first, so processOrderRequest runs with the
                    // updated ride returned by the backend.
                    Backend.getDefault().patch("rides", ride, summary.mRide.id, object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            val error = Utils.fromJson(e.message, APIError::class.java)
                            BackgroundExecutor.executeOnMainThread(Runnable {
                                summary.hideLoader("loading")
                                if (error == null || summary.showError(error) == null) summary.showError(e)
                            })
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // The patched ride replaces mRide before processOrderRequest reads it;
                            // a null parse makes the cast throw.
                            summary.mRide = Utils.fromJson(response.body?.string(), Ride::class.java) as Ride
                            summary.processOrderRequest()
                        }
                    })
                    // Each branch returns so the loader stays up and the error dialog below is not
                    // shown on success.
                    return
                } else if (summary.mRide.onDemand) {
                    summary.processOrderRequest()
                    return
                } else {
                    summary.processOrder()
                    return
                }
            }
        }

        summary.hideLoader("loading")

        BackgroundExecutor.executeOnMainThread(Runnable {
            AlertDialog.Builder(summary.requireContext())
                    .setTitle(summary.getString("adyen_validation_error"))
                    .setMessage(summary.getString("3ds_auth_error"))
                    .setNegativeButton(summary.getString("ok"), null).show()
        })
    }
}
