/*
 * Carries one flag, unchangeable after construction, telling whether a loader should show.
 */
package com.peldafen.passenger.events;

public class EmptyViewEvent {
    private boolean showLoader;

    public EmptyViewEvent(boolean showLoader) {
        this.showLoader = showLoader;
    }

    public boolean isShowLoader() {
        return showLoader;
    }
}
