/*
 * Runnable for a failed ride request. It hides the loader, then shows the APIError when one was
 * parsed. It falls back to the raw exception when there is no APIError or when showError returns
 * null for it.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.models.APIError
import java.io.IOException

internal class OnCreateFailureTask(
    private val callback: FragmentOrderOnCreateClosure,
    private val apiError: APIError?,
    private val e: IOException
) :
  Runnable {
  override fun run() {
    callback.order.hideLoader("loading")
    if (apiError != null) {
      if (callback.order.showError(apiError) == null) {
        callback.order.showError(e)
      }
    } else {
      callback.order.showError(e)
    }
  }
}
