/*
 * Carries an address either as the Android Address or as the app's Address model, with the other
 * left null.
 */
package com.peldafen.passenger.events;

import android.location.Address;

public class OrderAddressEvent {
    public Address mAddress;
    public com.peldafen.passenger.data.models.Address mAddressModel;
    /**
     * Boxed and null until setPickup runs, so callers can tell "not set" from false.
     */
    public Boolean isPickup = null;

    public OrderAddressEvent(Address address) {
        mAddress = address;
    }

    public Boolean isPickup() {
        return isPickup;
    }

    public void setPickup(boolean pickup) {
        isPickup = pickup;
    }

    public OrderAddressEvent(com.peldafen.passenger.data.models.Address address) {
        mAddressModel = address;
    }
}
