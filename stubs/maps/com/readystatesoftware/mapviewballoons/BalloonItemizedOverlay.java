/*
 * Stand-in for android-mapviewballoons, which no registry serves. A tap on an item stands for a
 * tap on its balloon and reaches onBalloonTap; no balloon is drawn.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
    }

    public boolean onTap(int index) {
        return onBalloonTap(index, getItem(index));
    }

    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }
}
