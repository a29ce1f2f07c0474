/*
 * Holds a map from tag to translated text, plus an update time stored as a string and turned into
 * a DateTime on read through Utils.getReadableTime.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.Utils;

import java.util.HashMap;

import org.joda.time.DateTime;

public class Translation {

    private HashMap<String, String> tags;
    private String updated;

    /**
     * Null-safe, unlike get, which throws when tags was never set; call this first when tags may
     * be unset.
     */
    public boolean contains(String tag) {
        return tags != null && tags.containsKey(tag);
    }
    
    public String get(String tag){
        return tags.get(tag);
    }

    public HashMap<String, String> getTags() {
        return tags;
    }

    public DateTime getUpdated() {
        return updated != null? Utils.getReadableTime(updated) : null;
    }

    public void setTags(HashMap<String, String> tags) {
        this.tags = tags;
    }

    public void setUpdated(DateTime updated) {
        // Stored as the DateTime's string form; a null argument throws.
        this.updated = updated.toString();
    }
}
