/*
 * Runnable that applies the ETA in minutes from FragmentOrderGetETAClosure. Ten minutes or fewer
 * marks the ride as on demand for right now. A longer wait shows "pick_time" and clears any
 * requested date the ride has.
 */
package com.peldafen.passenger.fragments

import com.google.android.material.textfield.TextInputEditText
import com.peldafen.passenger.R
import org.joda.time.DateTime

internal class GetEtaResponseTask(
    private val callback: FragmentOrderGetETAClosure,
    private val minutes: Double
) : Runnable {

  override fun run() {
    if (callback.order.view == null) return
    // Example: 10.0 takes this branch and 11.0 does not.
    if (10 >= minutes) {
      val pickupTimeText = callback.order.view!!.findViewById<TextInputEditText>(R.id.pickup_time_text)
      pickupTimeText?.setText(callback.order.getString("now"))
      // Joda's toString gives an ISO-8601 timestamp in the default zone.
      callback.order.mRide.requestedDate = DateTime.now().toString()
      callback.order.mRide.onDemand = true
      return
    }

    val pickupTimeText = callback.order.view!!.findViewById<TextInputEditText>(R.id.pickup_time_text)
    pickupTimeText?.setText(callback.order.getString("pick_time"))

    // mRide is lateinit; only touch it once it has been assigned
    val rideInitialized = try {
      callback.order.mRide
      true
    } catch (e: UninitializedPropertyAccessException) {
      false
    }
    if (rideInitialized) {
      // The ride is reset only when it has a requested date; a ride without one keeps its current
      // onDemand value.
      if (callback.order.mRide.requestedDate != null) {
        callback.order.mRide.requestedDate = null
        callback.order.mRide.onDemand = false
      }
    }
  }
}
