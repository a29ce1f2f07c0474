/*
 * Lists the three modes a toolbar can be shown in.
 */
package com.peldafen.passenger.data;

public enum ToolbarMode {
    HAMBURGER,
    BACK,
    CANCEL
}
