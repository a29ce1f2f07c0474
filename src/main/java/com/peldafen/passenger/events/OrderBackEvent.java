/*
 * Carries one flag; a null Boolean argument throws when unboxed.
 */
package com.peldafen.passenger.events;

public class OrderBackEvent {
    public boolean mDidBack;

    public OrderBackEvent(Boolean didBack) {
        mDidBack = didBack;
    }
}
