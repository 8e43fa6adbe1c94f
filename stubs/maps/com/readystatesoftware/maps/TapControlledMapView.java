/*
 * Stand-in for android-mapviewballoons' TapControlledMapView, which no registry serves: a plain
 * map view from the Google Maps stand-in.
 */
package com.readystatesoftware.maps;

import android.content.Context;

import com.google.android.maps.MapView;

public class TapControlledMapView extends MapView {

    public TapControlledMapView(Context context) {
        super(context);
    }
}
