/*
 * Runs a foreground service whose tick fires about once a second on the main looper. Each tick
 * first moves the kept BD-09 position, by the joystick push and then by the track walk, and then
 * hands that position to the GPS test provider as a fix. The joystick and map-picker listeners
 * only write fields (lng, lat, moveAngle, moveRadius, speed), and the tick reads them. A start
 * intent resets the track state and restarts the tick. The notification's Continue intent comes
 * back through onStartCommand and only switches walking on.
 */
package com.caltalio.fakeLocation.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.caltalio.fakeLocation.data.Track
import com.caltalio.fakeLocation.joystick.JoyMapView
import com.caltalio.fakeLocation.joystick.JoyStick
import com.caltalio.fakeLocation.utils.CoordinateUtils
import com.caltalio.fakeLocation.utils.SpeedSettings
import kotlin.random.Random

/**
 * 前台服务：每个周期把当前位置作为 GPS 测试位置交给 LocationManager。
 *
 * - 摇杆按方向和力度移动位置，地图选点直接跳到选中的点
 * - 轨迹模式（mode 1）停在第一个点，点通知上的【继续】后沿轨迹逐点行走
 *
 * The position is kept in the map's BD-09 coordinates and converted to WGS-84 when handed on.
 */
class ServiceGo : Service() {

    companion object {
        private const val TAG = "ServiceGo"
        private const val CHANNEL_ID = "service_go"
        private const val NOTIFICATION_ID = 1
        /**
         * Sets the tick period and the time base for everything else. Metres per tick are speed ×
         * TICK_MS / 1000, and stays count down by TICK_MS. A 2500 ms stay therefore takes three
         * ticks: 2500 → 1500 → 500 → -500, and the walk resumes on the fourth.
         */
        private const val TICK_MS = 1000L
        const val ACTION_CONTINUE = "com.caltalio.fakeLocation.CONTINUE"
    }

    private lateinit var locationManager: LocationManager
    private lateinit var joyStick: JoyStick
    private lateinit var joyMapView: JoyMapView
    private val handler = Handler(Looper.getMainLooper())

    private var lng = 0.0
    private var lat = 0.0
    private var alt = 0.0
    /**
     * Taken from the run preset once, when the service is constructed. After that only
     * onSpeedChange updates it.
     */
    private var speed = SpeedSettings.runSpeed
    private var moveAngle = 0.0
    /**
     * A radius of 0 means no push. step multiplies speed by the radius, so the radius scales the
     * metres moved per tick.
     */
    private var moveRadius = 0.0
    /**
     * Reset to 0 at the start of every step, so a tick with no movement reports speed 0.
     * fixBearing keeps the last bearing moved.
     */
    private var fixSpeed = 0f
    private var fixBearing = 0f

    // 轨迹模式
    private var track: Track? = null
    private var walking = false
    /**
     * Index of the point being walked to. It starts at 1 % size, which is 1 for two or more points
     * and 0 for a one-point track.
     */
    private var nextIdx = 1
    /**
     * Stay left at the last point reached. It counts down only while walking.
     */
    private var stayLeftMs = 0L

    /**
     * A fix is handed on every tick, even when nothing moved, and the next run is posted only
     * after this one has finished.
     */
    private val tick = object : Runnable {
        override fun run() {
            step()
            handOn()
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        joyStick = JoyStick(this)
        joyStick.listener = object : JoyStick.JoyStickListener {
            override fun onMove(angle: Double, radius: Double) {
                moveAngle = angle
                moveRadius = radius
            }
            override fun onSpeedChange(speed: Double) { this@ServiceGo.speed = speed }
            override fun onOpenMap() = joyMapView.show(lng, lat)
            override fun onHide() = joyStick.hide()
        }
        joyMapView = JoyMapView(this)
        joyMapView.listener = object : JoyMapView.MapListener {
            override fun onGoSelected(lng: Double, lat: Double) {
                this@ServiceGo.lng = lng
                this@ServiceGo.lat = lat
            }
            override fun onCancel() {}
        }
        // Arguments follow the platform signature: no network, satellite or cell need, no cost,
        // and altitude, speed and bearing all supported. The call throws SecurityException when
        // this app is not the mock-location app. The catch lets the service run on, and each later
        // setTestProviderLocation failure is only logged.
        try {
            @Suppress("DEPRECATION")
            locationManager.addTestProvider(
                LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true,
                Criteria.POWER_LOW, Criteria.ACCURACY_FINE
            )
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true)
        } catch (e: SecurityException) {
            Log.e(TAG, "模拟位置未授权", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Continue leaves position, nextIdx and stay untouched and does not restart the tick. It
        // has no effect when no track is loaded.
        if (intent?.action == ACTION_CONTINUE) {
            walking = track != null
            return START_NOT_STICKY
        }
        val start = intent ?: Intent()
        lng = start.getDoubleExtra("lng", lng)
        lat = start.getDoubleExtra("lat", lat)
        alt = start.getDoubleExtra("alt", alt)
        // Mode 1 requires track_json: a missing extra throws. The position is not moved onto the
        // first point, so the caller must send it as lng/lat.
        track = if (start.getIntExtra("mode", 0) == 1) Track.fromJson(start.getStringExtra("track_json")!!) else null
        walking = false
        nextIdx = track?.points?.size?.let { 1 % it } ?: 1
        stayLeftMs = track?.points?.firstOrNull()?.stayMs ?: 0L
        startForeground(NOTIFICATION_ID, buildNotification())
        joyStick.show()
        // Removing before posting keeps a repeated start from running two ticks at once. The first
        // tick runs at once.
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_NOT_STICKY
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "模拟定位", NotificationManager.IMPORTANCE_LOW))
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("模拟定位运行中")
            .setOngoing(true)
        if (track != null) {
            val go = Intent(this, ServiceGo::class.java).setAction(ACTION_CONTINUE)
            @Suppress("DEPRECATION")
            builder.addAction(0, "继续", PendingIntent.getService(this, 0, go, PendingIntent.FLAG_IMMUTABLE))
        }
        return builder.build()
    }

    /** One tick of movement: the joystick's push, then the track's walk. */
    private fun step() {
        fixSpeed = 0f
        // Example: a full push at 3.6 m/s moves 3.6 m per tick. This push also applies while a
        // track walks, and the track step then measures from the pushed point.
        if (moveRadius > 0) moveBy(speed * moveRadius * TICK_MS / 1000, moveAngle)
        val t = track ?: return
        if (!walking) return
        if (stayLeftMs > 0) {
            stayLeftMs -= TICK_MS
            return
        }
        val target = t.points[nextIdx]
        val dist = CoordinateUtils.distance(lng, lat, target.lng, target.lat)
        // Per-tick step is globalSpeed × (1 + u × speedJitter) with u uniform in [-1, 1). For
        // example, 4 m/s with jitter 0.2 gives 3.2 to 4.8 m.
        val stepM = t.globalSpeed * (1 + Random.nextDouble(-1.0, 1.0) * t.speedJitter) * TICK_MS / 1000
        val bearing = CoordinateUtils.bearing(lng, lat, target.lng, target.lat)
        if (stepM < dist) {
            moveBy(stepM, bearing)
            return
        }
        // Moving the remaining distance sets fixSpeed to what was actually covered. Snapping onto
        // the target then removes rounding drift. Example: points 15 m apart at 10 m/s give 10 m
        // on one tick, then 5 m reported as 5 m/s.
        moveBy(dist, bearing)
        lng = target.lng
        lat = target.lat
        stayLeftMs = target.stayMs
        nextIdx++
        // 到达终点：循环则回到第一个点继续，否则停下
        if (nextIdx == t.points.size) {
            // With loop on, the next target is the first point, walked to from the last. Otherwise
            // the position stays on the last point.
            if (t.loop) nextIdx = 0 else walking = false
        }
    }

    private fun moveBy(metres: Double, bearing: Double) {
        val p = CoordinateUtils.move(lng, lat, metres, bearing)
        lng = p[0]
        lat = p[1]
        // Converts metres per tick into m/s for the fix.
        fixSpeed = (metres * 1000 / TICK_MS).toFloat()
        fixBearing = bearing.toFloat()
    }

    /** Hands the position, converted to WGS-84 and offset by the track's position jitter, to the GPS test provider. */
    private fun handOn() {
        var p = doubleArrayOf(lng, lat)
        track?.let {
            if (it.positionJitter > 0) {
                // The offset, up to positionJitter metres in a random direction, goes only into
                // the fix. lng/lat stay unchanged, so the jitter never builds up.
                p = CoordinateUtils.move(lng, lat, Random.nextDouble() * it.positionJitter, Random.nextDouble() * 360)
            }
        }
        val wgs = CoordinateUtils.bd09ToWgs84(p[0], p[1])
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            longitude = wgs[0]
            latitude = wgs[1]
            altitude = alt
            speed = fixSpeed
            bearing = fixBearing
            accuracy = 3f
            time = System.currentTimeMillis()
            // The platform refuses a test location that lacks either timestamp as incomplete.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        try {
            locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, loc)
        } catch (e: Exception) {
            Log.w(TAG, "模拟位置设置失败", e)
        }
    }

    override fun onDestroy() {
        // Stopping the tick first means no fix is handed after the provider is removed.
        handler.removeCallbacks(tick)
        joyStick.destroy()
        joyMapView.destroy()
        try {
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
            Log.w(TAG, "测试位置源移除失败", e)
        }
        super.onDestroy()
    }
}
