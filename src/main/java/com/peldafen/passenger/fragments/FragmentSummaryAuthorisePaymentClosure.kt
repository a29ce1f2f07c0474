/*
 * Handles the server's reply to a payment authorisation request for the summary screen and decides
 * how the order continues. A network failure clears the processing flags and shows either a
 * card-validation dialog or a general error. A successful reply either opens a 3-D Secure web view
 * or is read as a Payment. Authorised payments for on-demand rides with an alternative vehicle
 * type first patch the ride's company, then request the order. Other on-demand rides go straight
 * to the order request, and all remaining rides go to processOrder.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Payment
import com.peldafen.passenger.data.models.Ride
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FragmentSummaryAuthorisePaymentClosure internal constructor(private val summary: FragmentSummary) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Cleared on the network thread before the UI work is posted, so the flag drops even if
        // the main-thread task runs later.
        summary.mProcessingPayment = false
        BackgroundExecutor.executeOnMainThread(Runnable {
            summary.hideLoader("loading")
            // The exception message is parsed as JSON. If it is not an APIError, the raw exception
            // is shown instead.
            val error = Utils.fromJson(e.message, APIError::class.java)
            if (error is APIError) {
                // The validation dialog is shown when the parsed message equals or contains
                // ADYEN_VALIDATION, or when the raw message contains ADYEN_CALLBACK_ERROR.
                if ("ADYEN_VALIDATION" == error.message || error.message?.contains("ADYEN_VALIDATION") == true || e.message?.contains("ADYEN_CALLBACK_ERROR") == true) {
                    AlertDialog.Builder(summary.activity!!).setTitle(summary.getString("adyen_validation_error"))
                        .setMessage(summary.getString("adyen_validation_message"))
                        .setPositiveButton(summary.getString("ok"), null).show()

                } else
                    summary.showError(error)
            } else
                summary.showError(e)
            // Reset only after the dialog or error is shown, inside the main-thread task.
            summary.paymentInProgress = false
        })
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        summary.mProcessingPayment = false
        // The body must be present, and it is read once and reused for both the JsonObject and
        // Payment parses below.
        val body = response.body!!.string()
        val json = Utils.fromJson(body, JsonObject::class.java)

        // Only a resultCode of RedirectShopper, in any letter case, takes the 3-D Secure path. A
        // missing or different code falls through to the Payment parse.
        if (json!!.has("resultCode") && json["resultCode"].asString.equals(
                "RedirectShopper",
                ignoreCase = true
            )
        ) {
            // The payment needs 3-D Secure: continue in the web view
            val frag3DSWebview = Fragment3DSWebview.getInstance()
            val args = Bundle()
            // The issuerUrl, md and paRequest keys must all be present, since asString is called
            // on each looked-up value.
            args.putString(summary.getString(R.string.bundle_action_url), json["issuerUrl"].asString)
            args.putString(summary.getString(R.string.bundle_md), json["md"].asString)
            args.putString(summary.getString(R.string.bundle_pa_req), json["paRequest"].asString)
            args.putString(
                summary.getString(R.string.bundle_redirect_url),
                summary.getString(R.string.payment_return_url_scheme) + "://"
            )
            frag3DSWebview.arguments = args

            // The back stack entry is named Application.ADYEN_3DS, so it can later be found or
            // popped by that name.
            summary.activity!!.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.dialog_enter,
                    R.anim.dialog_exit,
                    R.anim.dialog_enter,
                    R.anim.dialog_exit
                ).replace(R.id.container, frag3DSWebview)
                .addToBackStack(Application.ADYEN_3DS)
                .commit()
        } else {
            // The body must parse to a Payment, because a null result fails the cast.
            summary.mPayment = Utils.fromJson(body, Payment::class.java) as Payment
            // The authorised branch is taken only when no order is already being processed.
            // Otherwise the else branch routes the ride the same way without the patch step.
            if ("authorised" == summary.mPayment!!.status && !summary.mProcessingOrder) {
                if (summary.mRide.onDemand && summary.mSelectedVehicleType != null && summary.mSelectedVehicleType!!.isAlternative) {
                    val ride = Ride()
                    ride.companyId = summary.mSelectedVehicleType?.companyId
                    // Only companyId is set on the patch ride, taken from the alternative vehicle
                    // type. The ride returned by the server then replaces mRide before the order
                    // request.
                    Backend.getDefault().patch("rides", ride, summary.mRide.id, object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            val error = Utils.fromJson(e.message, APIError::class.java)
                            BackgroundExecutor.executeOnMainThread(Runnable {
                                summary.hideLoader("loading")
                                // Falls back to the raw exception when the message is not an
                                // APIError or when showError(error) returns null.
                                if (error == null || summary.showError(error) == null) summary.showError(e)
                            })
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call, response: Response) {
                            val strOrder = response.body?.string()
                            summary.mRide = Utils.fromJson(strOrder, Ride::class.java) as Ride
                            summary.processOrderRequest()
                        }
                    })
                    // Returns so the plain order request below is not also sent before the patch
                    // completes.
                    return
                }
                // This matches on-demand rides with no selected type or a non-alternative type,
                // because alternative ones have already returned.
                if (summary.mRide.onDemand && summary.mSelectedVehicleType?.isAlternative != true) {
                    summary.processOrderRequest()
                    return
                }
                summary.processOrder()
            } else {
                if (summary.mRide.onDemand && summary.mSelectedVehicleType?.isAlternative != true) {
                    summary.processOrderRequest()
                    return
                }
                summary.processOrder()
            }
        }
    }
}
