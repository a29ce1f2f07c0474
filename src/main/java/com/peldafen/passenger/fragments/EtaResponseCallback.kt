package com.peldafen.passenger.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Eta
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.joda.time.DateTime

/**
 * ETA at the chosen pickup of the address selection (as FragmentOrderGetETAClosure): a taxi within
 * 10 minutes makes the ride on demand, now; otherwise, or with no cars online, the time is left open.
 * A ride already planned for a chosen time keeps it.
 */
class EtaResponseCallback(private val fragment: FragmentAddressSelection) : Callback {

    private fun setNow(now: Boolean) {
        if (fragment.mRide.requestedDate != null && !fragment.mRide.onDemand) return
        fragment.mRide.onDemand = now
        fragment.mRide.requestedDate = if (now) DateTime.now().toString() else null
        if (now) {
            fragment.view?.findViewById<ImageView>(R.id.pickup_time_dot)?.visibility = View.VISIBLE
            fragment.view?.findViewById<TextView>(R.id.pickup_time)?.visibility = View.VISIBLE
            fragment.view?.findViewById<TextView>(R.id.pickup_time)?.text = fragment.getString("now")
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        val error = Utils.fromJson(e.message, APIError::class.java)
        if (error != null && "NO_CARS_ONLINE" == error.code) BackgroundExecutor.executeOnMainThread { setNow(false) }
    }

    override fun onResponse(call: Call, response: Response) {
        val eta = Utils.fromJson(response.body?.string() ?: "{}", Eta::class.java)
        val minutes = Math.ceil(((eta?.duration?.value?.div(60)) ?: 10L).toDouble() + 1)
        BackgroundExecutor.executeOnMainThread { setNow(10 >= minutes) }
    }
}
