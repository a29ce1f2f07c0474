/*
 * Carries no data; receiving this type is the whole signal.
 */
package com.peldafen.passenger.events;

public class CloseAppEvent {
    public CloseAppEvent() {
        //do nothing
    }
}
