// Stand-in for the Baidu map's overlay description, which the map turns into an overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create();
}
