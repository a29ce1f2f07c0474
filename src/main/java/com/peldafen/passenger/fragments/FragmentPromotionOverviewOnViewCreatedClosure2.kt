/*
 * Binds FragmentPromotionOverview's adapter property to one fragment instance as a mutable
 * property reference. get reads the field through the receiver, and set casts the value to
 * AdapterPromotions before assigning it.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.adapters.AdapterPromotions
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Reference to FragmentPromotionOverview.adapter, used for the isInitialized check
internal class FragmentPromotionOverviewOnViewCreatedClosure2(
    overview: FragmentPromotionOverview
) : MutablePropertyReference0Impl(
    overview,
    FragmentPromotionOverview::class.java,
    "adapter",
    "getAdapter()Lcom/peldafen/passenger/data/adapters/AdapterPromotions;",
    0
) {

    override fun get(): Any? {
        return (receiver as FragmentPromotionOverview).adapter
    }

    /**
     * A value that is not an AdapterPromotions fails the cast with a ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as FragmentPromotionOverview).adapter = value as AdapterPromotions
    }
}
