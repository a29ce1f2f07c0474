/*
 * Carries no data; receiving this type is the whole signal.
 */
package com.peldafen.passenger.events;

public class SearchClearFocusEvent {
    public SearchClearFocusEvent() {
        //do nothing
    }
}
