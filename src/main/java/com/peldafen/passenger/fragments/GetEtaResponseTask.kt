package com.peldafen.passenger.fragments

import com.google.android.material.textfield.TextInputEditText
import com.peldafen.passenger.R
import org.joda.time.DateTime

internal class GetEtaResponseTask(
    private val callback: FragmentOrderGetETAClosure,
    private val time: Double
) : Runnable {

  override fun run() {
    if (callback.order.view == null) return
    if (10 >= time) {
      val mViewPickupTime = callback.order.view!!.findViewById<TextInputEditText>(R.id.pickup_time_text)
      mViewPickupTime?.setText(callback.order.getString("now"))
      callback.order.mRide.requestedDate = DateTime.now().toString()
      callback.order.mRide.onDemand = true
      return
    }

    val mViewPickupTime = callback.order.view!!.findViewById<TextInputEditText>(R.id.pickup_time_text)
    mViewPickupTime?.setText(callback.order.getString("pick_time"))

    // mRide is lateinit; only touch it once it has been assigned
    val rideInitialized = try {
      callback.order.mRide
      true
    } catch (e: UninitializedPropertyAccessException) {
      false
    }
    if (rideInitialized) {
      if (callback.order.mRide.requestedDate != null) {
        callback.order.mRide.requestedDate = null
        callback.order.mRide.onDemand = false
      }
    }
  }
}
