/*
 * Holds a duration as display text and a Long value, which may be null.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.Utils;

public class Duration extends Model {

    private String text;
    private Long value;

    public String getText() {
        return text;
    }

    public Long getValue() {
        if (value != null) {
            return value;
        }
        return null;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    /**
     * The int is widened to Long; if Utils.isNull reports it, 0 is stored instead.
     */
    public void setValue(int value) {
        if (!Utils.isNull(value)) {
            this.value = Long.valueOf(value);
        } else {
            this.value = 0l;
        }
    }
}
