/*
 * A second reference bound to the vehicleAdapter property of the given FragmentSummary, with
 * identical behaviour. Reads and writes go directly to the fragment, and null may be stored.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.adapters.AdapterVehicleNew
import kotlin.jvm.internal.MutablePropertyReference0Impl

class SummaryVehicleAdapterRef2(summary: FragmentSummary) : MutablePropertyReference0Impl(summary,
    FragmentSummary::class.java, "vehicleAdapter", "getVehicleAdapter()Lcom/peldafen/passenger/data/adapters/AdapterVehicleNew;", 0) {
    override fun set(value: Any?) {
        (this.receiver as FragmentSummary).vehicleAdapter = value as AdapterVehicleNew?
    }

    override fun get(): Any? {
        return (this.receiver as FragmentSummary).vehicleAdapter
    }
}
