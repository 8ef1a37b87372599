// Stand-in for a labelled place on the Baidu map, as handed to onMapPoiClick.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private final LatLng position;

    public MapPoi(LatLng position) { this.position = position; }

    public LatLng getPosition() { return position; }
}
