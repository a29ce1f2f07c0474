/*
 * Exposes the vehicleAdapter property of one FragmentSummary as a readable and writable property
 * reference. get and set forward straight to that fragment's property, and set accepts null but
 * throws ClassCastException for any other type.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.adapters.AdapterVehicleNew
import kotlin.jvm.internal.MutablePropertyReference0Impl

class SummaryVehicleAdapterRef1(summary: FragmentSummary) : MutablePropertyReference0Impl(summary,
    FragmentSummary::class.java, "vehicleAdapter", "getVehicleAdapter()Lcom/peldafen/passenger/data/adapters/AdapterVehicleNew;", 0) {
    override fun set(value: Any?) {
        (this.receiver as FragmentSummary).vehicleAdapter = value as AdapterVehicleNew?
    }

    override fun get(): Any? {
        return (this.receiver as FragmentSummary).vehicleAdapter
    }
}
