/*
 * OkHttp callback for a payment event where the order does not go ahead. On a response it stores
 * the fetched payment, hides the loader and shows the "payment_failed" message. On a network
 * failure it shows the error. The sticky EventPaymentSuccessful is removed on both paths.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Payment
import com.peldafen.passenger.events.EventPaymentSuccessful
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class FragmentSummaryOnEventClosure2(private val summary: FragmentSummary,
                                     private val event: EventPaymentSuccessful) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val error = Utils.fromJson(e.message, APIError::class.java)

        summary.hideLoader("loading")

        BackgroundExecutor.executeOnMainThread(Runnable {
            if (error == null || summary.showError(error) == null) {
                summary.showError(e)
            }
        })

        // Here the sticky event is removed at once on the callback thread, whereas onResponse
        // removes it only inside the main-thread task.
        EventBus.getDefault().removeStickyEvent(event)
    }

    override fun onResponse(call: Call, response: Response) {
        val paymentJson = response.body!!.string()
        summary.mPayment = Utils.fromJson(paymentJson, Payment::class.java) as Payment

        summary.hideLoader("loading")

        // The message and the sticky removal share one main-thread task, so removal happens only
        // after the message is shown.
        BackgroundExecutor.executeOnMainThread(Runnable {
            summary.showMessage(summary.getString("payment_failed"))
            EventBus.getDefault().removeStickyEvent(event)
        })
    }
}
