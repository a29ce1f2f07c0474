/*
 * Holds one point of interest read from JSON, plus a distance set afterwards, so a list of them
 * sorts nearest first by its natural order.
 */
package com.peldafen.passenger.data.models;

import java.io.Serializable;

/**
 * A point of interest (airport, train station...) from GET poi, sorted by its distance to the user.
 */
public class POI implements Serializable, Comparable<POI> {

    private String name;
    private String type;
    private String code;
    private Address address;
    /**
     * Uses the nested coordinate type below, not the Google Maps LatLng.
     */
    private LatLng gps;
    /**
     * Stays 0 until setDistance is called, so unmeasured points sort first.
     */
    private float distance;

    public POI() {
    }

    public Address getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    public float getDistance() {
        return distance;
    }

    public LatLng getGps() {
        return gps;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public int compareTo(POI other) {
        // Sorts ascending by distance: 0.8 comes before 2.5, and equal distances compare as 0.
        return Float.compare(distance, other.distance);
    }

    public static class LatLng implements Serializable {

        private double latitude;
        private double longitude;

        public LatLng() {
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
