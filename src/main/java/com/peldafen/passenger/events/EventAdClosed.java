package com.peldafen.passenger.events;

/**
 * this event will be posted when an ad is closed
 */

public class EventAdClosed {
    public EventAdClosed() {
        //do nothing
    }
}
