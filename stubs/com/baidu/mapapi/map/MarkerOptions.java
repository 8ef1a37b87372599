// Stand-in for the Baidu map's marker description; only its position is kept.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { return this; }

    public MarkerOptions anchor(float x, float y) { return this; }

    public MarkerOptions zIndex(int zIndex) { return this; }

    @Override
    Overlay create() { return new Marker(position); }
}
