/*
 * Lists the kinds of screen navigation the app can request.
 */
package com.peldafen.passenger.data;

public enum NavigationType {
    ACTIVITY,
    MULTIFRAGMENT,
    MENU,
    REPLACEFRAGMENT,
    BACK
}
