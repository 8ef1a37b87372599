// Stand-in for the Baidu map view (a renderer, served by no registry here): a plain grey view
// that holds one stand-in BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class TextureMapView extends View {
    private final BaiduMap map = new BaiduMap();

    public TextureMapView(Context context) { this(context, null); }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE0E0E0);
    }

    public BaiduMap getMap() { return map; }

    public void showZoomControls(boolean show) {}

    public void showScaleControl(boolean show) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() { map.clear(); }

    public void onSaveInstanceState(Bundle outState) {}
}
