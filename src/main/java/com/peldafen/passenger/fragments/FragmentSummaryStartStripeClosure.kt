/*
 * Reads a payment intent client secret from the server's response and asks the summary fragment's
 * Stripe instance to confirm the payment, while network failures are passed to a closure on the
 * main thread.
 */
package com.peldafen.passenger.fragments

import com.google.gson.JsonObject
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class FragmentSummaryStartStripeClosure(internal val summary: FragmentSummary, private val type: PaymentMethod.Type): Callback {

    override fun onFailure(call: Call, e: IOException) {
        // OkHttp invokes this callback off the main thread, so the exception is posted to the main
        // thread.
        BackgroundExecutor.executeOnMainThread(FragmentSummaryStartStripeOnFailureClosure1x1(this, e))
    }

    override fun onResponse(call: Call, response: Response) {
        val jsonResponse = Utils.fromJson(response.body!!.string(), JsonObject::class.java) as JsonObject
        val clientSecret = jsonResponse["client_secret"].asString
        // iDEAL creates new payment method params at confirmation, while any other type reuses the
        // method id stored on the summary.
        val params: ConfirmPaymentIntentParams = if (type == PaymentMethod.Type.Ideal) {
            val ideal = PaymentMethodCreateParams.Ideal(null)
            ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                PaymentMethodCreateParams.create(ideal, null),
                clientSecret
            )
        } else {
            ConfirmPaymentIntentParams.createWithPaymentMethodId(summary.mStripeMethodId ?: "", clientSecret)
        }
        summary.stripe.confirmPayment(summary, params)
    }

}
