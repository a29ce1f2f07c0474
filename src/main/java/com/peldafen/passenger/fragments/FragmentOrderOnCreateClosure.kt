/*
 * OkHttp callback for the request that produces the fragment's Ride. On success it parses the body
 * into mRide and resets the destination. It starts an ETA lookup when a pickup address is known,
 * then posts OnCreateResponseTask to hide the loader. On failure it parses the exception message
 * as an APIError and passes both to OnCreateFailureTask.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.data.models.Ride
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FragmentOrderOnCreateClosure(val order: FragmentOrder) : Callback {
  override fun onFailure(call: Call, e: IOException) {
    val error = Utils.fromJson(e.message, APIError::class.java)
    BackgroundExecutor.executeOnMainThread(
        OnCreateFailureTask(
            this, error, e,
        )
    )

  }

  override fun onResponse(call: Call, response: Response) {
    val data = response.body!!.string()
    order.mRide = Utils.fromJson(data, Ride::class.java)
    // Whatever destination the response held is replaced with an empty Address.
    order.mRide.destination = Address()
    if (order.mPickupAddress != null) {
      // getETA is called only after mRide has been assigned above; it runs on this callback
      // thread, before the loader is hidden.
      order.getETA()
    }
    BackgroundExecutor.executeOnMainThread(
        OnCreateResponseTask(this)
    )
  }

}
