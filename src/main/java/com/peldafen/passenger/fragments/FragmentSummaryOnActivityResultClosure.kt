/*
 * Continues a booking once Stripe reports the PaymentIntent result. A succeeded or capture-pending
 * intent moves on to ordering, first patching the ride's company when an on-demand ride uses an
 * alternative vehicle type. An intent that needs a new payment method shows an error message and
 * may drop the stored default payment method. Any other status only hides the loader, and errors
 * from the Stripe call itself show a generic payment failure.
 */
package com.peldafen.passenger.fragments

import android.util.Log
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.model.StripeIntent
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Ride
import com.google.gson.JsonObject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FragmentSummaryOnActivityResultClosure(private val summary: FragmentSummary) : ApiResultCallback<PaymentIntentResult> {
    override fun onSuccess(result: PaymentIntentResult) {
        val paymentIntent = result.intent
        val status = paymentIntent.status
        // RequiresCapture also counts as success, because the payment is authorized and waits for
        // capture.
        if (status == StripeIntent.Status.Succeeded || status == StripeIntent.Status.RequiresCapture) {
            if (summary.mRide.onDemand && summary.mSelectedVehicleType?.isAlternative == true) {
                // The patch body is a fresh Ride whose only field set here is companyId from the
                // selected vehicle type; the response replaces mRide before processOrderRequest
                // runs.
                val body = Ride()
                body.companyId = summary.mSelectedVehicleType?.companyId
                Backend.getDefault().patch("rides", body, summary.mRide.id, object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        val bodyText = response.body!!.string()
                        summary.mRide = Utils.fromJson(bodyText, Ride::class.java) as Ride
                        summary.processOrderRequest()
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        BackgroundExecutor.executeOnMainThread(object : Runnable {
                            override fun run() {
                                summary.hideLoader("loading")
                                val error = Utils.fromJson(e.message, APIError::class.java)
                                // If the message does not parse as an APIError, or
                                // showError(error) returns null, the raw exception is shown
                                // instead.
                                if (error == null || summary.showError(error) == null) summary.showError(e)
                            }
                        })
                    }
                })
            } else {
                // On-demand rides go through processOrderRequest, and all others go through
                // processOrder.
                if (summary.mRide.onDemand) {
                    summary.processOrderRequest()
                } else {
                    summary.processOrder()
                }
            }
        } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
            BackgroundExecutor.executeOnMainThread(object : Runnable {
                override fun run() {
                    summary.hideLoader("loading")
                    // Uses the unknown_error text when Stripe gives no lastPaymentError message.
                    val msg = summary.getString("payment_failed") + "\n" + (paymentIntent.lastPaymentError?.message ?: summary.getString("unknown_error"))
                    summary.showMessage(msg)
                    // Forget the stored default payment method if it was the one that failed
                    val json = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject::class.java) as JsonObject
                    var paymentMethodId = ""
                    if (json.has(summary.getString(R.string.bundle_paymentmethod_id))) paymentMethodId = json[summary.getString(R.string.bundle_paymentmethod_id)].asString
                    // The pref is removed only when the stored id equals the stripe_db_id resource
                    // string.
                    if (summary.getString(R.string.stripe_db_id) == paymentMethodId) Application.removePref(R.string.shared_pref_default_paymentmethod)
                }
            })
        } else {
            summary.hideLoader("loading")
        }
    }

    /**
     * A failure of the Stripe result call itself logs the message and shows only the generic
     * payment_failed text.
     */
    override fun onError(e: Exception) {
        BackgroundExecutor.executeOnMainThread(object : Runnable {
            override fun run() {
                summary.hideLoader("loading")
                Log.i("Payment", "onError: " + e.message)
                summary.showMessage(summary.getString("payment_failed"))
            }
        })
    }

}
