/*
 * Holds one nearby place's name, vicinity, type list and coordinates, the latter kept as text.
 */
package com.peldafen.passenger.data.models;

import java.util.ArrayList;

/**
 * A nearby place (Places Nearby style result) shown by FilterResultAdapter.
 */
public class FilterPlace {

    private String name;
    private String vicinity;
    /**
     * Starts empty, so a JSON without types gives an empty list rather than null.
     */
    private ArrayList<String> types = new ArrayList<>();
    private String latitude;
    private String longitude;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getTypes() {
        return types;
    }

    public String getVicinity() {
        return vicinity;
    }
}
