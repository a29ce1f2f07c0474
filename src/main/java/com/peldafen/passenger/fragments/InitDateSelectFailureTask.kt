/*
 * Runnable posted on first-stage failure; it only hides the "loading" loader and shows no error.
 */
package com.peldafen.passenger.fragments

internal class InitDateSelectFailureTask(
  private val callback: FragmentOrderInitDateSelectClosure,
) : Runnable {
  override fun run() {
    callback.order.hideLoader("loading")
  }
}
