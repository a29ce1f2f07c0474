/*
 * OkHttp callback for the ETA request. It turns the response into a whole number of minutes and
 * hands that number to GetEtaResponseTask on the main thread. A failure instead hands a possibly
 * null APIError, parsed from the exception message, to GetEtaFailureTask.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Eta
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FragmentOrderGetETAClosure(val order: FragmentOrder) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val error = Utils.fromJson(e.message, APIError::class.java)
        BackgroundExecutor.executeOnMainThread(
            GetEtaFailureTask(
                this,
                error
            )
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // A missing body becomes "{}", which yields an Eta without a duration and so takes the
        // 10-minute fallback.
        val data = response.body?.string() ?: "{}"
        val eta = Utils.fromJson(data, Eta::class.java)
        // The duration value is divided by 60 with whole-number division. The fallback of 10
        // applies when the Eta, its duration or its value is null.
        val etaMinutes = if (eta != null) {
            if (eta.duration != null && eta.duration!!.value != null) {
                eta.duration!!.value!! / 60
            } else {
                10L
            }
        } else 10L

        // One minute is added on top. Example: a value of 545 gives 9 + 1 = 10.0, which
        // GetEtaResponseTask treats as "now". The fallback of 10 gives 11.0, which it does not.
        val minutes: Double = (etaMinutes + 1).toDouble()
        BackgroundExecutor.executeOnMainThread(
            GetEtaResponseTask(
                this,
                Math.ceil(minutes)
            )
        )
    }

}
