/*
 * Lets the user build a route on a Baidu map: taps on the map or on a POI append points to one
 * in-memory Track, and tapping a numbered marker offers a stay time or deletion. Every change to
 * the point list goes through redrawAll, which rebuilds all overlays and the markers list so that
 * marker positions in that list match point indexes. Seek bars write speed and jitter values
 * straight into the same Track, and a stats line is refreshed from it. Saving stores the track and
 * closes the screen; starting also saves it, then hands it to ServiceGo as JSON in a
 * foreground-service intent.
 */
package com.caltalio.fakeLocation.track

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.caltalio.fakeLocation.R
import com.caltalio.fakeLocation.data.Track
import com.caltalio.fakeLocation.data.TrackDatabase
import com.caltalio.fakeLocation.data.TrackPoint
import com.caltalio.fakeLocation.service.ServiceGo
import com.caltalio.fakeLocation.utils.GoUtils

/**
 * 轨迹编辑器：地图上点击添加/删除坐标点
 *
 * - 点击地图 -> 添加坐标点
 * - 点击已有坐标点 -> 弹出菜单（设置停留时间/删除）
 * - 坐标点间连线显示路径
 * - 设置：全局速度、速度波动、位置抖动
 * - 清空/保存/开始/循环
 */
class TrackEditorActivity : AppCompatActivity() {

    /**
     * Set up in onCreate before any listener can fire, so the lateinit fields are always assigned
     * when callbacks use them.
     */
    private lateinit var mapView: TextureMapView
    private lateinit var baiduMap: BaiduMap
    private lateinit var locClient: LocationClient
    private lateinit var db: TrackDatabase

    /**
     * Starts as an empty track; onCreate replaces it when an existing id is passed in. All edits
     * and seek bars mutate this one object.
     */
    private var track = Track(0L, "新轨迹", ArrayList(), false, 0.0, 0.0, 0.0, 0L)
    /**
     * A value of 0 or less means a new track; any positive value means editing, even if no stored
     * track has that id.
     */
    private var editId: Long = 0

    // 地图覆盖物
    private val markers = mutableListOf<Marker>()
    /**
     * Rebuilt by redrawAll; it stays null while there are fewer than two points.
     */
    private var polyline: Polyline? = null

    // UI
    private lateinit var tvStats: TextView
    private lateinit var btnMapType: TextView
    private lateinit var seekSpeed: SeekBar
    private lateinit var seekSpeedJitter: SeekBar
    private lateinit var seekPosJitter: SeekBar
    private lateinit var tvSpeed: TextView
    private lateinit var tvSpeedJitter: TextView
    private lateinit var tvPosJitter: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Privacy consent and SDK initialization run before setContentView, which inflates the map
        // view.
        SDKInitializer.setAgreePrivacy(applicationContext, true)
        SDKInitializer.initialize(applicationContext)
        setContentView(R.layout.activity_track_editor)

        db = TrackDatabase(this)
        mapView = findViewById(R.id.bdMapView)
        tvStats = findViewById(R.id.tvStats)
        btnMapType = findViewById(R.id.btnMapType)
        seekSpeed = findViewById(R.id.seekSpeed)
        seekSpeedJitter = findViewById(R.id.seekSpeedJitter)
        seekPosJitter = findViewById(R.id.seekPosJitter)
        tvSpeed = findViewById(R.id.tvSpeed)
        tvSpeedJitter = findViewById(R.id.tvSpeedJitter)
        tvPosJitter = findViewById(R.id.tvPosJitter)

        baiduMap = mapView.map
        baiduMap.mapType = BaiduMap.MAP_TYPE_NORMAL
        mapView.showZoomControls(false)
        LocationClient.setAgreePrivacy(true)
        locClient = LocationClient(applicationContext)

        // 加载已有轨迹
        editId = intent.getLongExtra("track_id", 0)
        // Every track is loaded and searched by id. If none matches, the empty default track is
        // kept.
        if (editId > 0) {
            val tracks = db.loadAllTracks()
            tracks.firstOrNull { it.id == editId }?.let { track = it }
        }

        // Runs after the track is loaded, so the bars start from the loaded values.
        initSeekBars()
        initButtons()
        initMapClick()

        // 地图类型切换
        btnMapType.setOnClickListener {
            // The button label names the type a tap will switch to, not the type now shown.
            if (baiduMap.mapType == BaiduMap.MAP_TYPE_NORMAL) {
                baiduMap.mapType = BaiduMap.MAP_TYPE_SATELLITE
                btnMapType.text = "普通"
            } else {
                baiduMap.mapType = BaiduMap.MAP_TYPE_NORMAL
                btnMapType.text = "卫星"
            }
        }

        // When editing, the camera centres on the first point at zoom 18. If the id matched no
        // track, nothing is drawn and there is no device fix either.
        if (editId > 0) {
            redrawAll()
            track.points.firstOrNull()?.let {
                baiduMap.setMapStatus(
                    MapStatusUpdateFactory.newMapStatus(
                        MapStatus.Builder().target(LatLng(it.lat, it.lng)).zoom(18f).build()
                    )
                )
            }
        } else {
            locateOnce()
        }
    }

    private fun initSeekBars() {
        // 全局速度: 0.5 - 20.0 m/s, 步进 0.1 (progress: 0-195, 实际 = progress/10+0.5)
        seekSpeed.max = 195
        // Inverse of the listener formula: 5.0 m/s gives (5.0 - 0.5) * 10 = 45, and 45 maps back
        // to 0.5 + 45 / 10.0 = 5.0. toInt truncates, so 1.23 becomes 7, which reads back as 1.2.
        // The listener is attached after this, so setting the initial progress does not write back
        // into the track.
        seekSpeed.progress = ((track.globalSpeed - 0.5) * 10).toInt()
        tvSpeed.text = "全局速度: %.1f m/s".format(track.globalSpeed)
        seekSpeed.setOnSeekBarChangeListener(object : SimpleSeekListener() {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                track.globalSpeed = 0.5 + p / 10.0
                tvSpeed.text = "全局速度: %.1f m/s".format(track.globalSpeed)
                // Speed changes refresh the stats line. The jitter bars below do not.
                updateStats()
            }
        })

        // 速度波动: 0 - 0.5, 步进 0.01
        seekSpeedJitter.max = 50
        // A fraction is shown as a percentage: 0.15 gives progress 15 and the label ±15%.
        seekSpeedJitter.progress = (track.speedJitter * 100).toInt()
        tvSpeedJitter.text = "速度抖动: ±${(track.speedJitter * 100).toInt()}%"
        seekSpeedJitter.setOnSeekBarChangeListener(object : SimpleSeekListener() {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                track.speedJitter = p / 100.0
                tvSpeedJitter.text = "速度抖动: ±${p}%"
            }
        })

        // 位置抖动: 0 - 0.70, 步进 0.01
        seekPosJitter.max = 70
        // Progress is hundredths of a metre, so progress 35 means 0.35 m.
        seekPosJitter.progress = (track.positionJitter * 100).toInt()
        tvPosJitter.text = "位置抖动: %.2f m".format(track.positionJitter)
        seekPosJitter.setOnSeekBarChangeListener(object : SimpleSeekListener() {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                track.positionJitter = p / 100.0
                tvPosJitter.text = "位置抖动: %.2f m".format(track.positionJitter)
            }
        })
    }

    private fun initButtons() {
        findViewById<View>(R.id.btnSave).setOnClickListener { saveTrack() }
        findViewById<View>(R.id.btnClear).setOnClickListener { clearAll() }
        findViewById<View>(R.id.btnStart).setOnClickListener { startTrack() }
        findViewById<View>(R.id.btnLoop).setOnClickListener { toggleLoop() }
    }

    private fun toggleLoop() {
        track.loop = !track.loop
        Toast.makeText(this, if (track.loop) "循环: 开" else "循环: 关", Toast.LENGTH_SHORT).show()
        updateStats()
    }

    private fun initMapClick() {
        baiduMap.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(point: LatLng) {
                // A plain map tap and a POI tap both append a point at the end of the list.
                addPoint(point)
            }
            override fun onMapPoiClick(poi: MapPoi) {
                addPoint(poi.position)
            }
        })
        baiduMap.setOnMarkerClickListener { marker ->
            showPointMenu(marker)
            // Returning true consumes the marker tap.
            true
        }
    }


    private fun addPoint(latLng: LatLng) {
        // Longitude is passed before latitude, and the third argument is 0L.
        track.points.add(TrackPoint(latLng.longitude, latLng.latitude, 0L))
        redrawAll()
    }

    /** 点击坐标点：弹出菜单 */
    private fun showPointMenu(marker: Marker) {
        // This lookup works because redrawAll adds markers in point order. For example, the third
        // marker sits at index 2 and matches track.points[2].
        val idx = markers.indexOf(marker)
        if (idx < 0) return
        val items = arrayOf("设置停留时间", "删除该点")
        AlertDialog.Builder(this)
            .setTitle("坐标点 #${idx + 1}")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> setStayTime(idx)
                    1 -> {
                        // Removing a point shifts the indexes after it, so a full redraw renumbers
                        // every marker and realigns the markers list.
                        track.points.removeAt(idx)
                        redrawAll()
                    }
                }
            }
            .show()
    }

    private fun setStayTime(idx: Int) {
        val input = EditText(this).apply {
            hint = "停留时间（秒）"
            inputType = InputType.TYPE_CLASS_NUMBER
            // Whole seconds are shown, so 1500 ms is displayed as 1.
            setText((track.points[idx].stayMs / 1000).toString())
        }
        AlertDialog.Builder(this)
            .setTitle("点 #${idx + 1} 的停留时间")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val sec = input.text.toString().toLongOrNull() ?: 0L
                // Empty input, or a number too large for Long, gives 0. For example, "30" is
                // stored as 30000 ms.
                track.points[idx].stayMs = sec * 1000
                updateStats()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ========== 地图绘制 ==========

    private fun redrawAll() {
        // clear removes every overlay on the map, so the local markers and polyline references are
        // dropped as well to stay in step.
        baiduMap.clear()
        markers.clear()
        polyline = null

        // An empty track still updates the stats line so that it shows zero points.
        if (track.points.isEmpty()) { updateStats(); return }

        // 坐标点已是百度坐标系，直接绘制
        if (track.points.size >= 2) {
            val latLngs = track.points.map { LatLng(it.lat, it.lng) }
            // The line's zIndex of 10 keeps it below the markers, which use 20.
            polyline = baiduMap.addOverlay(
                PolylineOptions().points(latLngs).width(12).color(0xFF00E5FF.toInt()).zIndex(10)
            ) as Polyline
        }

        // Marker labels are 1-based (i + 1), while list indexes are 0-based.
        track.points.forEachIndexed { i, pt ->
            val ll = LatLng(pt.lat, pt.lng)
            // A new bitmap icon is built for every point on every redraw.
            val mk = baiduMap.addOverlay(
                MarkerOptions()
                    .position(ll)
                    .icon(makeNumberIcon(i + 1))
                    .anchor(0.5f, 0.5f)
                    .zIndex(20)
            ) as Marker
            markers.add(mk)
        }
        updateStats()
    }

    /** 生成数字圆点图标 */
    private fun makeNumberIcon(num: Int): BitmapDescriptor {
        val size = 80
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // 圆底（白色边框）
        paint.color = Color.WHITE
        // A white disc of radius 40 with a red disc of radius 34 on top leaves a 6 px white ring.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)

        // 圆内（红色）
        paint.color = Color.parseColor("#FF3B30")
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 6, paint)

        // 数字
        paint.color = Color.WHITE
        paint.textSize = 40f
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        val text = num.toString()
        // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // and centres the digits vertically on y = 40.
        val y = size / 2f - (paint.fontMetrics.descent + paint.fontMetrics.ascent) / 2
        canvas.drawText(text, size / 2f, y, paint)

        return BitmapDescriptorFactory.fromBitmap(bmp)
    }

    private fun updateStats() {
        // Distance and time come from the track's own methods, so they follow the current points,
        // speed and stay times.
        tvStats.text = "点数: ${track.points.size} | 距离: ${GoUtils.formatDistance(track.totalDistance())}" +
                " | 预计: ${GoUtils.formatDuration(track.estimatedTimeMs())}" +
                " | ${if (track.loop) "循环" else "单次"}"
    }

    // ========== 操作 ==========

    private fun clearAll() {
        AlertDialog.Builder(this)
            .setTitle("清空")
            .setMessage("确定清空所有坐标点？")
            .setPositiveButton("清空") { _, _ ->
                track.points.clear()
                // Only the points are cleared. Name, speed, jitter and loop setting are kept.
                redrawAll()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun saveTrack() {
        // Saving is refused for an empty track before any name dialog is shown.
        if (track.points.isEmpty()) {
            Toast.makeText(this, "至少添加一个点", Toast.LENGTH_SHORT).show()
            return
        }
        val input = EditText(this).apply {
            hint = "轨迹名称"
            setText(track.name)
        }
        AlertDialog.Builder(this)
            .setTitle("保存轨迹")
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                track.name = input.text.toString().ifBlank { "未命名" }
                db.saveTrack(track)
                Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
                // The screen closes right after the save, with no confirmation that the write
                // succeeded.
                finish()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun startTrack() {
        // Points, mock-location access and overlay permission are checked in this order. The first
        // check that fails shows its toast and stops.
        if (track.points.isEmpty()) {
            Toast.makeText(this, "至少添加一个点", Toast.LENGTH_SHORT).show()
            return
        }
        if (!GoUtils.isMockLocationEnabled(this)) {
            Toast.makeText(this, "请先授权模拟位置", Toast.LENGTH_SHORT).show()
            return
        }
        if (!GoUtils.hasOverlayPermission(this)) {
            Toast.makeText(this, "请先授权悬浮窗", Toast.LENGTH_SHORT).show()
            return
        }
        // 先保存
        db.saveTrack(track)
        // 启动服务，传递轨迹信息
        val start = track.points.first()
        // The service gets the first point as its start position, fixed altitude and mode values,
        // and the whole track as JSON.
        val intent = Intent(this, ServiceGo::class.java).apply {
            putExtra("lng", start.lng)
            putExtra("lat", start.lat)
            putExtra("alt", 55.0)
            putExtra("mode", 1)
            putExtra("track_json", track.toJson())
        }
        // startForegroundService is used because the service is started from this activity and is
        // expected to run as a foreground service.
        ContextCompat.startForegroundService(this, intent)
        Toast.makeText(this, "轨迹已就绪，点【继续】开始", Toast.LENGTH_SHORT).show()
        // Closing the editor leaves the service waiting, as the toast asks the user to press
        // continue.
        finish()
    }

    private fun locateOnce() {
        // Called only for new tracks. The listener ignores a null location and every result type
        // except the three listed, and the client keeps running until one of those arrives.
        locClient.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                if (location == null) return
                when (location.locType) {
                    // 定位成功的结果类型
                    61, 66, 161 -> {
                        baiduMap.setMapStatus(
                            MapStatusUpdateFactory.newMapStatus(
                                MapStatus.Builder().target(LatLng(location.latitude, location.longitude)).zoom(18f).build()
                            )
                        )
                        // Stopping after the first accepted fix means the camera moves only once
                        // and later fixes do not pull the view away.
                        locClient.stop()
                    }
                    else -> return
                }
            }
        })
        val option = LocationClientOption().apply {
            setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
            setScanSpan(0)
            // bd09ll results are in the map's own coordinate system, so latitude and longitude are
            // used as given.
            setCoorType("bd09ll")
        }
        locClient.setLocOption(option)
        locClient.start()
    }

    /**
     * Forwarding lifecycle calls to the TextureMapView keeps its rendering in step with the
     * activity.
     */
    override fun onResume() { super.onResume(); mapView.onResume() }
    override fun onPause() { super.onPause(); mapView.onPause() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); mapView.onSaveInstanceState(outState) }
    /**
     * The location client is stopped here too, covering the case where no accepted fix ever
     * arrived.
     */
    override fun onDestroy() { super.onDestroy(); locClient.stop(); mapView.onDestroy() }

    /**
     * Empty touch callbacks let each seek bar listener override only onProgressChanged.
     */
    private abstract class SimpleSeekListener : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(sb: SeekBar) {}
        override fun onStopTrackingTouch(sb: SeekBar) {}
    }
}
