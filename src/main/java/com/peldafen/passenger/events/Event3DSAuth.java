/*
 * Carries two strings, md and paRes, fixed at construction and exposed only through getters.
 */
package com.peldafen.passenger.events;

public class Event3DSAuth {

    private String md;
    private String paRes;

    public Event3DSAuth(String md, String paRes) {
        this.md = md;
        this.paRes = paRes;
    }

    public String getMd() {
        return md;
    }

    public String getPaRes() {
        return paRes;
    }
}
