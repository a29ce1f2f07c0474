/*
 * Carries one toolbar change: an icon with a mode, a visibility flag, or a title; fields the
 * chosen constructor skips stay 0, null or false, so mVisable is false unless set.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.ToolbarMode;

public class ToolbarEvent {

    public int mIconResId;
    public ToolbarMode mMode;
    public String mTitle;
    public boolean mVisable;

    public ToolbarEvent(int resId, ToolbarMode mode) {
        mIconResId = resId;
        mMode = mode;
    }

    public ToolbarEvent(boolean visible) {
        mVisable = visible;
    }

    public ToolbarEvent(String title) {
        mTitle = title;
    }
}
