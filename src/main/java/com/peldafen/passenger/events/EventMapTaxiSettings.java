/*
 * Holds two map flags: removetaxis, which only the constructor sets, and dontDraw, which only
 * setDontDraw sets after construction.
 */
package com.peldafen.passenger.events;

public class EventMapTaxiSettings {
    private boolean removetaxis;
    private boolean dontDraw;

    public EventMapTaxiSettings(boolean removetaxis) {
        this.removetaxis = removetaxis;
    }

    public boolean dontDraw() {
        return dontDraw;
    }

    public boolean removetaxis() {
        return removetaxis;
    }

    public void setDontDraw(boolean dontDraw) {
        this.dontDraw = dontDraw;
    }

    /**
     * Leaves both flags false.
     */
    public EventMapTaxiSettings() {
    }
}
