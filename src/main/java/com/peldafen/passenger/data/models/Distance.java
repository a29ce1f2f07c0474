/*
 * Holds a distance as display text plus a numeric value, both nullable.
 */
package com.peldafen.passenger.data.models;

public class Distance extends Model {

    private String text;
    private Long value;

    public String getText() {
        return text;
    }

    public Long getValue() {
        return value;
    }
}
