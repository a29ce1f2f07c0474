/*
 * Handles the reply that creates a payment. It stores the payment, marks it in progress and starts
 * the matching payment flow. A zero price skips payment-method handling entirely. Two fixed ids
 * select the iDEAL flows and another select the Stripe card flow. Every other method falls to
 * authorisePayment. Failures map the "DEMO_PAYMENT" code to an informational dialog and show all
 * other errors.
 */
package com.peldafen.passenger.fragments

import androidx.appcompat.app.AlertDialog
import com.stripe.android.model.PaymentMethod
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Payment
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class FragmentSummaryOnPerformPaymentCallbackClosure(private val summary: FragmentSummary,
                                                     private val price: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        summary.hideLoader("loading")


        val error = Utils.fromJson(e.message, APIError::class.java)

        BackgroundExecutor.executeOnMainThread(Runnable {
            if (error != null) {
                // "DEMO_PAYMENT" shows only an informational dialog, not an error.
                if ("DEMO_PAYMENT" == error.code) {
                    AlertDialog.Builder(summary.activity!!)
                            .setMessage(summary.getString("demo_payment_selected"))
                            .setPositiveButton(summary.getString("ok"), null).show()
                } else {
                    summary.showError(error)
                }
            } else {
                summary.showError(e)
            }

        })
    }

    override fun onResponse(call: Call, response: Response) {
        // Store the returned payment
        val paymentJson = response.body?.string()
        // A body that parses to null makes this cast throw before paymentInProgress is set.
        summary.mPayment = Utils.fromJson(paymentJson, Payment::class.java) as Payment

        // Set before any flow starts, so it is true whichever branch runs below.
        summary.paymentInProgress = true

        // Check payment type
        if ("0" == price) {
            summary.processPayment()
        } else if ("59cd1209cfba2b28a8b21639" == summary.mSelectedMethodId) {
            summary.startIdeal()
        } else if (summary.getString(R.string.stripe_ideal_db_id) == summary.mSelectedMethodId) {
            summary.startStripe(PaymentMethod.Type.Ideal)
        } else if (summary.getString(R.string.stripe_db_id) == summary.mSelectedMethodId) {
            summary.startStripe(PaymentMethod.Type.Card)
        } else {
            // Any selected method id that matches none of the three known ids ends up here.
            summary.authorisePayment()
        }
    }
}
