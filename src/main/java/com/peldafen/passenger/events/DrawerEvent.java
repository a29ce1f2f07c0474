/*
 * Carries one public flag saying whether the drawer should be opened.
 */
package com.peldafen.passenger.events;

public class DrawerEvent {
    public boolean mOpenDrawer;

    public DrawerEvent(boolean opendrawer) {
        mOpenDrawer = opendrawer;
    }
}
