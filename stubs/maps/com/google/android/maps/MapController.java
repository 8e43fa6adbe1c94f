/*
 * Stand-in for the Google Maps v1 device library (com.google.android.maps), which no registry
 * serves. It keeps what StationsMapFragment gives it and draws no map.
 */
package com.google.android.maps;

/** Moves and zooms its MapView; the move is immediate. */
public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mMapView.mZoomLevel = Math.max(1, Math.min(21, zoomLevel));
        return mMapView.mZoomLevel;
    }

    public void animateTo(GeoPoint point) {
        mMapView.mCenter = point;
    }
}
