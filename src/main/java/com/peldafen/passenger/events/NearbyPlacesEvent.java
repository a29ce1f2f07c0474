/*
 * Holds a list of nearby FilterPlace entries, given at construction or through setData; the
 * no-argument constructor leaves it null.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.FilterPlace;

import java.util.ArrayList;

public class NearbyPlacesEvent {
    /**
     * Package-private, so classes in this package can read or replace it directly.
     */
    ArrayList<FilterPlace> data;

    public NearbyPlacesEvent(ArrayList<FilterPlace> data) {
        this.data = data;
    }

    public ArrayList<FilterPlace> getData() {
        return data;
    }

    public void setData(ArrayList<FilterPlace> data) {
        this.data = data;
    }

    public NearbyPlacesEvent() {
    }
}
