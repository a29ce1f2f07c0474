/*
 * Mutable property reference bound to one FragmentOrder that reads and writes its mRide field
 * through get and set. set accepts only a non-null Ride, because of the cast.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.models.Ride
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FragmentOrderGoToAddressSelectionClosure(order: FragmentOrder) :
    MutablePropertyReference0Impl(
        order,
        FragmentOrder::class.java,
        "mRide",
        "getMRide()Lcom/peldafen/passenger/data/models/Ride;",
        0
    ) {
  override fun get(): Any? {
    return (this.receiver as FragmentOrder).mRide
  }
  override fun set(value: Any?) {
    (this.receiver as FragmentOrder).mRide = value as Ride
  }
}
