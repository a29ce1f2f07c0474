/*
 * Handles the outcome of an order request for a FragmentSummary as an OkHttp callback. On failure
 * it clears the loader and the processing flag, then passes the parsed error and the exception to
 * a runnable on the main thread. On success it reads the Order, stores a default payment method
 * once, logs a purchase event, clears the order manager's current order and ride, copies order
 * details onto mRide and hands the remaining UI work to the activity's UI thread.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import com.google.gson.JsonObject
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Order
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class FragmentSummaryProcessOrderClosure(internal val summary: FragmentSummary) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        summary.hideLoader("loading")
        summary.mProcessingOrder = false
        // The exception message is read as an APIError; the runnable receives both this result and
        // the raw exception.
        val error = Utils.fromJson(e.message, APIError::class.java)
        BackgroundExecutor.executeOnMainThread(FragmentSummaryProcessOrderOnFailureClosure1x1(this, error, e))
    }

    override fun onResponse(call: Call, response: Response) {
        val order = Utils.fromJson(response.body?.string(), Order::class.java) as Order
        // Remember the payment method of the first order as the default one
        if ("" == Application.getPrefString(R.string.shared_pref_default_paymentmethod, "")) {
            // Saved payment data wins over Stripe data; with neither selected, the method id is
            // stored with an empty data id.
            if (summary.mSelectedPaymentData != null) {
                val data = JsonObject()
                data.addProperty(summary.getString(R.string.bundle_paymentmethod_id), summary.mSelectedPaymentData?.paymentMethodId)
                data.addProperty(summary.getString(R.string.bundle_paymentdata_id), summary.mSelectedPaymentData?.id)
                Application.setPrefString(R.string.shared_pref_default_paymentmethod, data.toString())
            } else if (summary.mSelectedStripeData != null) {
                val data = JsonObject()
                data.addProperty(summary.getString(R.string.bundle_paymentmethod_id), summary.mSelectedMethodId)
                data.addProperty(summary.getString(R.string.bundle_paymentdata_id), summary.mSelectedStripeData?.id)
                Application.setPrefString(R.string.shared_pref_default_paymentmethod, data.toString())
            } else {
                val data = JsonObject()
                data.addProperty(summary.getString(R.string.bundle_paymentmethod_id), summary.mSelectedMethodId)
                data.addProperty(summary.getString(R.string.bundle_paymentdata_id), "")
                Application.setPrefString(R.string.shared_pref_default_paymentmethod, data.toString())
            }
        }

        val bundle = Bundle()
        // mRide.amount is a string in hundredths: "1250" logs 12.5, and a missing or non-numeric
        // amount logs 0.0.
        bundle.putDouble("value", (summary.mRide.amount?.toDoubleOrNull() ?: 0.0) / 100.0)
        bundle.putString("currency", summary.mRide.currency)
        if (summary.mCouponActive && summary.mCouponCode != null)
            bundle.putString("coupon", summary.mCouponCode)
        bundle.putString("transaction_id", summary.mPayment?.id)
        Utils.logFireBaseEvent("ecommerce_purchase", bundle)

        summary.mProcessingOrder = false
        Backend.getDefault().orderManager.setCurrentOrderId(null)
        Backend.getDefault().orderManager.setCurrentRideId(null)
        summary.mRide.foreignId = order.rides[0].foreignId
        if (order.payments != null)
            summary.mRide.paymentMethod = order.payments.paymentMethod.tag
        summary.mRide.order = order
        // With no attached activity the UI runnable is skipped, but the loader is still hidden.
        summary.activity?.runOnUiThread(FragmentSummaryProcessOrderOnResponseClosure1x1(this))
        summary.hideLoader("loading")
    }
}
