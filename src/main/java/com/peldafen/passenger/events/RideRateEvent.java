/*
 * Carries the id of a ride to rate, fixed at construction.
 */
package com.peldafen.passenger.events;

public class RideRateEvent {

    private String rideId;

    public RideRateEvent(String rideId) {
        this.rideId = rideId;
    }

    public String getRideId() {
        return rideId;
    }
}
