/*
 * Carries one public flag telling whether the pickup-location marker is meant.
 */
package com.peldafen.passenger.events;

public class RemoveMarkerEvent {
    public boolean mPickupLocation;

    public RemoveMarkerEvent(boolean pickupLocation) {
        this.mPickupLocation = pickupLocation;
    }
}
