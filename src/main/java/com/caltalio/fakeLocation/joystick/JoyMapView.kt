/*
 * Shows a floating map window over other apps where the user taps one point and then confirms or
 * cancels it through MapListener. The first show inflates the layout through ensureView, wiring
 * map and POI taps to selectPoint and the two buttons, and later shows reuse that view.
 * selectedLatLng is the shared state: show clears it, a tap sets it and redraws the single marker,
 * and the Go button reports it. hide only detaches and pauses the map so it can be shown again,
 * while destroy also destroys the map and drops the cached view and icon.
 */
package com.caltalio.fakeLocation.joystick

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.caltalio.fakeLocation.R

class JoyMapView(private val context: Context) {

    interface MapListener {
        fun onGoSelected(lng: Double, lat: Double)
        fun onCancel()
    }

    var listener: MapListener? = null

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var container: FrameLayout? = null
    private var mapView: TextureMapView? = null
    private var baiduMap: BaiduMap? = null
    private var selectedLatLng: LatLng? = null
    private var redMarkerIcon: BitmapDescriptor? = null

    /**
     * A fixed 320 by 480 dp window centred on screen; with density 2.0 that is 640 by 960 pixels.
     * NOT_TOUCH_MODAL passes touches outside the window to whatever lies behind it, and
     * NOT_FOCUSABLE leaves key focus with the other window.
     */
    private val params = WindowManager.LayoutParams().apply {
        type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        format = PixelFormat.RGBA_8888
        flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        gravity = Gravity.CENTER
        width = (320f * context.resources.displayMetrics.density).toInt()
        height = (480f * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Draws the marker once and caches it: a 60 px bitmap holding a white disc of radius 30 with a
     * red disc of radius 22 on top, which leaves an 8 px white ring.
     */
    private fun getRedMarkerIcon(): BitmapDescriptor {
        redMarkerIcon?.let { return it }
        val size = 60
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // outer white circle
        paint.color = Color.WHITE
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // inner red circle
        paint.color = Color.parseColor("#FF3B30")
        canvas.drawCircle(size / 2f, size / 2f, 22f, paint)
        val descriptor = BitmapDescriptorFactory.fromBitmap(bmp)
        redMarkerIcon = descriptor
        return descriptor
    }

    private fun ensureView(): FrameLayout {
        container?.let { return it }

        val root = LayoutInflater.from(context)
            .inflate(R.layout.joystick_map, null) as FrameLayout

        mapView = root.findViewById(R.id.map_in_float)
        mapView?.showZoomControls(false)
        mapView?.showScaleControl(false)
        baiduMap = mapView?.map

        baiduMap?.mapType = BaiduMap.MAP_TYPE_NORMAL
        baiduMap?.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng) {
                selectPoint(latLng)
            }

            override fun onMapPoiClick(mapPoi: MapPoi?) {
                mapPoi?.position?.let { selectPoint(it) }
            }
        })

        root.findViewById<TextView>(R.id.btn_cancel_map).setOnClickListener {
            hide()
            listener?.onCancel()
        }

        root.findViewById<TextView>(R.id.btn_go).setOnClickListener {
            // Go does nothing until a point has been picked since the last show, and the window
            // stays open in that case.
            selectedLatLng?.let {
                listener?.onGoSelected(it.longitude, it.latitude)
                hide()
            }
        }

        container = root
        return root
    }

    /**
     * Clearing all overlays before adding keeps exactly one marker on the map, and anchor 0.5, 0.5
     * centres the disc on the tapped point.
     */
    private fun selectPoint(latLng: LatLng) {
        selectedLatLng = latLng
        baiduMap?.clear()
        baiduMap?.addOverlay(
            MarkerOptions()
                .position(latLng)
                .icon(getRedMarkerIcon())
                .anchor(0.5f, 0.5f)
        )
    }

    /**
     * Recentres at zoom 18 and drops any earlier marker and selection on every call, even when the
     * window is already shown.
     */
    fun show(centerLng: Double, centerLat: Double) {
        // Any exception, such as a failed addView, is caught and ignored, so the window simply
        // does not appear.
        try {
            val root = ensureView()

            val zoom = 18.0f
            // LatLng takes latitude first, so the arguments are swapped relative to show's
            // parameters.
            val status = MapStatus.Builder()
                .target(LatLng(centerLat, centerLng))
                .zoom(zoom)
                .build()
            baiduMap?.clear()
            baiduMap?.setMapStatus(MapStatusUpdateFactory.newMapStatus(status))

            selectedLatLng = null

            // The view is added and the map resumed only when the view is not yet attached, so a
            // repeated show does not add it twice.
            if (root.parent == null) {
                windowManager.addView(root, params)
                mapView?.onResume()
            }
        } catch (_: Exception) {
        }
    }

    fun hide() {
        try {
            container?.let {
                if (it.parent != null) {
                    mapView?.onPause()
                    windowManager.removeViewImmediate(it)
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The fields are cleared even if removal or onDestroy throws, so the next show inflates a
     * fresh layout and draws the icon again.
     */
    fun destroy() {
        try {
            container?.let {
                if (it.parent != null) windowManager.removeViewImmediate(it)
            }
            mapView?.onDestroy()
        } catch (_: Exception) {
        }
        container = null
        mapView = null
        redMarkerIcon = null
    }
}
