/*
 * Stand-in for the Google Maps v1 device library (com.google.android.maps), which no registry
 * serves. It keeps what StationsMapFragment gives it and draws no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A view that keeps its overlays, its zoom level and the point it was moved to. */
public class MapView extends View {

    final List<Overlay> mOverlays = new ArrayList<Overlay>();
    final MapController mController = new MapController(this);
    int mZoomLevel = 1;
    GeoPoint mCenter = new GeoPoint(0, 0);

    public MapView(Context context) {
        super(context);
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }
}
