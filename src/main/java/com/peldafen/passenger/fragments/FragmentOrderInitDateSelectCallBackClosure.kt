/*
 * Second stage of date selection: the OkHttp callback for the minimalRequestdate request. On
 * success it reads the "time" string from the JSON body and parses it with
 * BaseFragment.sReadFormat. It stores the result on the fragment as minimumOrderTime in the
 * Europe/Amsterdam zone, then posts DateSelectCallBackResponseTask, which reads that field. On
 * failure it posts DateSelectCallBackFailureTask with the exception.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.google.gson.JsonObject
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class FragmentOrderInitDateSelectCallBackClosure(val order: FragmentOrder) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        BackgroundExecutor.executeOnMainThread(
            DateSelectCallBackFailureTask(
                this,
                e
            )
        )
    }

    override fun onResponse(call: Call, response: Response) {
        val data = response.body?.string() ?: "{}"
        val timeObject: JsonObject =
            Utils.fromJson(data, JsonObject::class.java)
        val time = timeObject["time"]
        // The field is assigned here, on the callback thread, before the task is posted, so the
        // task always sees the new minimum.
        order.minimumOrderTime =
            DateTime.parse(time.asString, BaseFragment.sReadFormat)
                .withZone(DateTimeZone.forID("Europe/Amsterdam"))
        BackgroundExecutor.executeOnMainThread(
            DateSelectCallBackResponseTask(
                this
            )
        )
    }

}
