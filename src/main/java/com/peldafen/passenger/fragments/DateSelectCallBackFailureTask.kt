/*
 * Runnable posted by FragmentOrderInitDateSelectCallBackClosure when the minimum-date request
 * fails. It hides the "loading" loader and shows an APIError if the exception message parses as
 * one, otherwise the exception itself.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import java.io.IOException

internal class DateSelectCallBackFailureTask(
  private val callback: FragmentOrderInitDateSelectCallBackClosure,
  private val e: IOException,
) : Runnable {
  override fun run() {
    callback.order.hideLoader("loading")
    val error = Utils.fromJson(
        e.message, APIError::class.java
    )
    if (error != null) {
      callback.order.showError(error)
    } else {
      callback.order.showError(e)
    }
  }
}
