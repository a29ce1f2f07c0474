/*
 * Holds a list of FilterPlace entries that is given at construction or later through setData; the
 * no-argument constructor leaves it null until set.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.FilterPlace;

import java.util.ArrayList;

public class AirportEvent {
    ArrayList<FilterPlace> data;

    public AirportEvent(ArrayList<FilterPlace> data) {
        this.data = data;
    }

    public ArrayList<FilterPlace> getData() {
        return data;
    }

    public void setData(ArrayList<FilterPlace> data) {
        this.data = data;
    }

    public AirportEvent() {
    }
}
