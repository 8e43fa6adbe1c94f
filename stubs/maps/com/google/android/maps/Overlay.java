/*
 * Stand-in for the Google Maps v1 device library (com.google.android.maps), which no registry
 * serves. It keeps what StationsMapFragment gives it and draws no map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map; the stand-in draws nothing. */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }
}
