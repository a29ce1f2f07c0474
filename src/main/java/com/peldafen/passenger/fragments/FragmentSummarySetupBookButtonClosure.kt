/*
 * Exposes one FragmentSummary's vehicleAdapter as a mutable property reference, whose get and set
 * read and write that fragment's field directly.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.adapters.AdapterVehicleNew
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to FragmentSummary.vehicleAdapter
internal class FragmentSummarySetupBookButtonClosure(summary: FragmentSummary) : MutablePropertyReference0Impl(
        summary, FragmentSummary::class.java, "vehicleAdapter",
        "getVehicleAdapter()Lcom/peldafen/passenger/data/adapters/AdapterVehicleNew;", 0) {
    override fun get(): Any? {
        return (receiver as FragmentSummary).vehicleAdapter
    }

    /**
     * The value is cast to AdapterVehicleNew, so null or another type throws.
     */
    override fun set(value: Any?) {
        (receiver as FragmentSummary).vehicleAdapter = value as AdapterVehicleNew
    }
}
