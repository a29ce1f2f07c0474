/*
 * Event object pairing a nullable Address with a pickup flag.
 */
package com.peldafen.passenger.events

import com.peldafen.passenger.data.models.Address

class EventAddressEdit(var address: Address?, var isPickUp: Boolean)
