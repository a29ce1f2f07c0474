/*
 * Reports only whether getting translations succeeded, as a flag fixed at construction.
 */
package com.peldafen.passenger.events;

public class EventGotTranslations {

    private boolean mSuccess;

    public EventGotTranslations(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

}
