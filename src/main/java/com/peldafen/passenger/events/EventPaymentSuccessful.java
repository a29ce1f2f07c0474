/*
 * Carries whether a payment went through, as a flag that cannot change after construction.
 */
package com.peldafen.passenger.events;

public class EventPaymentSuccessful {


    private boolean isPaid;

    public EventPaymentSuccessful(boolean success) {
        isPaid = success;
    }


    public boolean isPaid() {
        return isPaid;
    }
}
