/*
 * Wraps a list of polyline drawing options, keeping the reference passed in rather than a copy.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class AddPolyLineEvent {
    public List<PolylineOptions> mLineList;

    public AddPolyLineEvent(List<PolylineOptions> list) {
        mLineList = list;
    }
}
