/*
 * Polls the backend for the summary's current payment and continues the order once its status is
 * "completed", otherwise resubmitting the task held in runnable after a delay. The shared
 * retryCount limits how many times it polls again. A completed payment takes one of three paths.
 * An on-demand ride with an alternative vehicle type first has its company patched, other
 * on-demand rides go to processOrderRequest, and the rest go to processOrder.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Payment
import com.peldafen.passenger.data.models.Ride
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

class FragmentSummaryOnActivityResultClosure2(private val summary: FragmentSummary, private val retryCount: AtomicReference<Int?>, private val runnable: AtomicReference<Runnable?>) :
        Runnable {
    override fun run() {
        Backend.getDefault().get("payments", summary.mPayment!!.id, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val error = Utils.fromJson(e.message, APIError::class.java)
                BackgroundExecutor.executeOnMainThread(Runnable {
                    summary.hideLoader("loading")
                    // A parsed APIError is shown only if showError accepts it with a non-null
                    // result; otherwise the raw IOException is shown.
                    if (error == null || summary.showError(error) == null) summary.showError(e)
                })
            }

            override fun onResponse(call: Call, response: Response) {
                val payment = Utils.fromJson(response.body?.string(), Payment::class.java)

                // A null or unparsable body gives a null payment, which fails this check and takes
                // the retry path.
                if ("completed".equals(payment?.status, ignoreCase = true)) {
                    if (summary.mRide.onDemand && summary.mSelectedVehicleType?.isAlternative() == true) {
                        val ride = Ride()
                        ride.companyId = summary.mSelectedVehicleType?.companyId
                        // The patch body carries only companyId;
                        // FragmentSummaryOnActivityResultOnResponseClosure2x1x1 handles the reply.
                        Backend.getDefault().patch("rides", ride, summary.mRide.id, FragmentSummaryOnActivityResultOnResponseClosure2x1x1(summary))
                    } else if (summary.mRide.onDemand) {
                        summary.processOrderRequest()
                    } else {
                        summary.processOrder()
                    }
                } else if (retryCount.get()!! < 3) {
                    // Poll the payment status again until the retry limit is reached
                    BackgroundExecutor.executeOnBackground(runnable.get(), 2000)
                    // The count rises after scheduling. Starting from 0, counts 0, 1 and 2 each
                    // schedule one more poll 2000 ms later, so the fourth non-completed reply
                    // shows the failure message.
                    retryCount.set(retryCount.get()!! + 1)
                } else {
                    BackgroundExecutor.executeOnMainThread(Runnable {
                        summary.hideLoader("loading")
                        summary.showMessage(summary.getString("payment_failed"))
                    })
                }
            }
        })
    }
}
