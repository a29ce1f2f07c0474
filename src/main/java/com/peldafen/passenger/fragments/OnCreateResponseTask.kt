/*
 * Runnable posted after the ride is stored; it only hides the "loading" loader.
 */
package com.peldafen.passenger.fragments

internal class OnCreateResponseTask(
  private val callback: FragmentOrderOnCreateClosure
) :
  Runnable {
  override fun run() {
    callback.order.hideLoader("loading")
  }
}
