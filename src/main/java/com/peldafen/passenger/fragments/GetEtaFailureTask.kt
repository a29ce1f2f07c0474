/*
 * Runnable posted when the ETA request fails. Only a "NO_CARS_ONLINE" API error changes anything:
 * it sets the pickup field to the "pick_time" string and clears the ride's requested date. Any
 * other error, or none, leaves the screen as it is.
 */
package com.peldafen.passenger.fragments

import com.google.android.material.textfield.TextInputEditText
import com.peldafen.passenger.R
import com.peldafen.passenger.data.models.APIError

internal class GetEtaFailureTask(
  private val callback: FragmentOrderGetETAClosure,
  private val apiError: APIError?
) : Runnable {
  override fun run() {
    if (callback.order.view == null) return
    // With the constant on the left, a null error code simply fails the comparison.
    if (apiError != null && "NO_CARS_ONLINE" == apiError.code) {
      val pickupTimeText = callback.order.view!!.findViewById<TextInputEditText>(R.id.pickup_time_text)
      pickupTimeText?.setText(callback.order.getString("pick_time"))
      if (callback.order.mRide.requestedDate != null) {
        callback.order.mRide.requestedDate = null
      }
    }
  }
}
