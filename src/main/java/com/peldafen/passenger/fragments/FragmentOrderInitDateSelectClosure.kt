/*
 * First stage of date selection. Once its own request succeeds, it starts the GET for
 * orders/<current order id>/minimalRequestdate, handled by the callback it was given. A failure
 * only posts InitDateSelectFailureTask, so the second request never starts.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.managers.OrderManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FragmentOrderInitDateSelectClosure(
  val order: FragmentOrder,
  private val callBack: FragmentOrderInitDateSelectCallBackClosure
) : Callback {
  override fun onFailure(call: Call, e: IOException) {
    BackgroundExecutor.executeOnMainThread(
        InitDateSelectFailureTask(this)
    )
  }

  override fun onResponse(call: Call, response: Response) {
    // This response's body is never read; success alone triggers the follow-up request for the
    // current order from OrderManager.
    Backend.getDefault().get(
        "orders",
        OrderManager.getInstance().currentOrder.id,
        "minimalRequestdate",
        callBack
    )
  }
}
