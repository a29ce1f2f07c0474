/*
 * Handles the outcome of an order request for a FragmentSummary as an OkHttp callback, then opens
 * the active ride screen. Failure clears the loader and the processing flag and shows an error on
 * the main thread. Success follows the same steps as FragmentSummaryProcessOrderClosure: store a
 * first default payment method, log the purchase, clear the current order and ride in the order
 * manager and copy order details onto mRide. A main-thread block then empties the back stack and
 * replaces the container with ActiveRideFragment.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import androidx.fragment.app.FragmentManager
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

class FragmentSummaryProcessOrderRequestClosure(internal val summary: FragmentSummary) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        summary.hideLoader("loading")
        summary.mProcessingOrder = false
        val error = Utils.fromJson(e.message, APIError::class.java)
        // The parsed APIError is shown first; if it is null or showError returns null for it, the
        // raw exception is shown instead.
        BackgroundExecutor.executeOnMainThread { if (error == null || summary.showError(error) == null) summary.showError(e) }
    }

    override fun onResponse(call: Call, response: Response) {
        val order = Utils.fromJson(response.body?.string(), Order::class.java) as Order
        // Remember the payment method of the first order as the default one
        if ("" == Application.getPrefString(R.string.shared_pref_default_paymentmethod, "")) {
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
        // The amount is in hundredths: "890" logs 8.9, and a null or unparsable amount logs 0.0.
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
        summary.mRide.paymentMethod = order.payments.paymentMethod.tag
        summary.mRide.order = order
        BackgroundExecutor.executeOnMainThread {
            val rideArguments = Bundle()
            // The new screen gets the whole ride, which now carries the order, plus a flag to show
            // the burger menu.
            rideArguments.putSerializable(summary.getString(R.string.bundle_ride), summary.mRide)
            rideArguments.putBoolean(summary.getString(R.string.bundle_menu_burger), true)
            val fragment = ActiveRideFragment.getInstance()
            fragment!!.arguments = rideArguments
            val fragmentManager = summary.activity?.supportFragmentManager
            // Pops back-stack entries down to and including id 0 before the replace, and the
            // replace itself is not added to the back stack.
            fragmentManager?.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            summary.activity?.supportFragmentManager!!.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                    .replace(R.id.container, fragment)
                    .commit()
            // The loader is hidden only after the transaction has been committed.
            summary.hideLoader("loading")
        }
    }
}
