/*
 * Handles the outcome of a payment request for a FragmentSummary and, once the payment is taken,
 * starts the order step. Failures are handled on the main thread: a detached fragment is ignored,
 * otherwise the flags and loader are cleared and a fraud dialog, a validation dialog or a general
 * error is shown. A successful response stores the payment in mPayment; captured or completed
 * payments start processOrderRequest for on-demand rides or processOrder otherwise, unless an
 * order is already processing.
 */
package com.peldafen.passenger.fragments

import androidx.appcompat.app.AlertDialog
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.managers.OrderManager
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Order
import com.peldafen.passenger.data.models.Payment
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class FragmentSummaryProcessPaymentClosure(internal val summary: FragmentSummary) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        BackgroundExecutor.executeOnMainThread {
            // Nothing is shown once the fragment has no activity, and the processing flag and
            // loader then stay as they are.
            if (summary.activity == null) return@executeOnMainThread
            val error = Utils.fromJson(e.message, APIError::class.java)
            summary.mProcessingPayment = false
            summary.hideLoader("loading")
            if (e.message?.contains("FRAUD") == true) {
                val alert = AlertDialog.Builder(summary.requireContext())
                        .setMessage(summary.getString("payment_failed_try_cash"))
                        .setPositiveButton(summary.getString("ok"), null)
                alert.show()
            } else if (error != null) {
                // The callback-error text is looked for in the exception message only when that
                // message also parsed as an APIError.
                if ("ADYEN_VALIDATION" == error.message || error.message != null && error.message!!.contains("ADYEN_VALIDATION") || e.message != null && e.message!!.contains("ADYEN_CALLBACK_ERROR")) {
                    val alert = AlertDialog.Builder(summary.requireContext())
                            .setTitle(summary.getString("adyen_validation_error"))
                            .setMessage(summary.getString("adyen_validation_message"))
                            .setPositiveButton(summary.getString("ok"), null)
                    alert.show()
                } else
                    summary.showError(error)
            } else
                summary.showError(e)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val result = response.body!!.string()
        summary.mProcessingPayment = false
        summary.mPayment = Utils.fromJson(result, Payment::class.java)
        // Any other status ends here, with only mPayment updated.
        if ("captured" == summary.mPayment?.status || "completed" == summary.mPayment?.status) {
            if (!summary.mProcessingOrder) {
                if (summary.mRide.onDemand) {
                    // Alternative vehicle types belong to another company, so the order is moved to it first
                    if (summary.mSelectedVehicleType != null && summary.mSelectedVehicleType!!.isAlternative) {
                        // For an alternative vehicle type the current order is first patched with
                        // only that type's companyId, and the order request is sent only after the
                        // patch call returns a response.
                        val order = OrderManager.getInstance().currentOrder
                        val orderRequest = Order()
                        orderRequest.companyId = summary.mSelectedVehicleType?.companyId
                        Backend.getDefault().patch("orders", orderRequest, order.id, object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                val error = Utils.fromJson(e.message, APIError::class.java)
                                BackgroundExecutor.executeOnMainThread {
                                    if (error == null || summary.showError(error) == null) summary.showError(e)
                                }
                            }

                            @Throws(IOException::class)
                            override fun onResponse(call: Call, response: Response) {
                                // The patch response is not inspected before the order request
                                // starts.
                                summary.processOrderRequest()
                            }
                        })
                        // Returning here keeps the order request below from being sent a second
                        // time.
                        return
                    }
                }
                if (summary.mRide.onDemand) {
                    summary.processOrderRequest()
                } else
                    summary.processOrder()
            }
        }
    }
}
