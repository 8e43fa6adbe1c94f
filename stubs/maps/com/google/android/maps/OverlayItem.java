/*
 * Stand-in for the Google Maps v1 device library (com.google.android.maps), which no registry
 * serves. It keeps what StationsMapFragment gives it and draws no map.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A point on the map with a title and, if set, its own marker. */
public class OverlayItem {

    private final String mTitle;
    private Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mTitle = title;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /** The item's own marker, or null where the overlay's default marker is used. */
    public Drawable getMarker(int stateBitset) {
        return mMarker;
    }

    public String getTitle() {
        return mTitle;
    }
}
