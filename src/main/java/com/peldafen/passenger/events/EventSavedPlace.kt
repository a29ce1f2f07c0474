/*
 * Mutable event holding an optional Address and a pickup flag; the empty constructor leaves them
 * null and false.
 */
package com.peldafen.passenger.events

import com.peldafen.passenger.data.models.Address

class EventSavedPlace {
    var mAddressModel: Address? = null
    var isPickup: Boolean = false

    constructor() {}

    constructor(address: Address?, isPickup: Boolean) {
        mAddressModel = address
        this.isPickup = isPickup
    }
}
