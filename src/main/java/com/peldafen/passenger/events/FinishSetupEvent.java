/*
 * Reports the end of a setup step either as a raw response string or as a Throwable, parsing the
 * response into a map only when asked.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.Utils;

import java.util.Map;

public class FinishSetupEvent {
    private final boolean success;
    private String response;
    private Map<String, Object> data;
    private Throwable error;

    public FinishSetupEvent(boolean success, String response) {
        this.success = success;
        this.response = response;
    }

    public Map<String, Object> getData() {
        // Failed events never parse, so their data is null even when a response exists.
        if (!isSuccess()) return null;
        if (data != null) return data;
        // Parses once and caches; a null parse result is retried on the next call.
        return data = Utils.fromJson(response, Map.class);
    }

    public Throwable getError() {
        return error;
    }

    public String getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public FinishSetupEvent(boolean success, Throwable t) {
        this.success = success;
        error = t;
    }
}
