/*
 * Drives ServiceGo under Robolectric with a LocationManager shadow that records every fix handed
 * on. Each test starts the service, either through the editor's Start or from a hand-built intent.
 * It then idles the main looper for whole seconds to run ticks, and measures fixes against BD-09
 * points converted to WGS-84. The tests cover a track waiting for Continue, stays, looping or
 * stopping at the end, the joystick, the map picker, and a refused test provider.
 */
package com.caltalio.fakeLocation.service

import android.app.AppOpsManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.caltalio.fakeLocation.R
import com.caltalio.fakeLocation.data.Track
import com.caltalio.fakeLocation.data.TrackPoint
import com.caltalio.fakeLocation.joystick.RockerView
import com.caltalio.fakeLocation.track.TrackEditorActivity
import com.caltalio.fakeLocation.utils.CoordinateUtils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ServiceGoTest.TestProviderHost::class])
class ServiceGoTest {

    /**
     * The host's GPS test provider, which Robolectric leaves unshadowed: it records the fixes
     * handed to it and, as the platform does, refuses an app that is not the mock-location app.
     */
    @Implements(LocationManager::class)
    class TestProviderHost : ShadowLocationManager() {
        /**
         * Null until a provider is added and again after removal. The setters require a matching
         * name, and require throws IllegalArgumentException, which handOn catches as an Exception.
         */
        var provider: String? = null
        val fixes = mutableListOf<Location>()

        @Implementation
        protected fun addTestProvider(
            name: String, network: Boolean, satellite: Boolean, cell: Boolean, cost: Boolean,
            altitude: Boolean, speed: Boolean, bearing: Boolean, power: Int, accuracy: Int
        ) {
            val app = RuntimeEnvironment.getApplication()
            // Checks the same mock-location app-op the platform checks. The SecurityException
            // below is what ServiceGo's onCreate catches.
            val mode = app.getSystemService(AppOpsManager::class.java)
                .unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName)
            if (mode != AppOpsManager.MODE_ALLOWED) throw SecurityException("not the mock location app")
            provider = name
        }

        @Implementation
        protected fun setTestProviderEnabled(name: String, enabled: Boolean) = require(name == provider)

        @Implementation
        protected fun setTestProviderLocation(name: String, location: Location) {
            require(name == provider)
            fixes += location
        }

        @Implementation
        protected fun removeTestProvider(name: String) { provider = null }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val host get() = Shadow.extract<TestProviderHost>(app.getSystemService(LocationManager::class.java))
    /**
     * Overlay windows still attached, that is, the joystick and the map picker.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    @Before
    fun grant() {
        // Each test starts with mock location and overlays allowed. A test revokes them itself
        // when it needs to.
        mockLocation(AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun mockLocation(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, mode)

    /**
     * ticks(0) runs the tick posted for immediate execution, so a first fix already exists on
     * return.
     */
    private fun start(intent: Intent): ServiceController<ServiceGo> =
        Robolectric.buildService(ServiceGo::class.java, intent).create().startCommand(0, 1).also { ticks(0) }

    /** Starts the service from the editor's Start, with a track of two points 111 m apart at 4 m/s. */
    private fun startFromEditor(): ServiceController<ServiceGo> {
        val editor = Robolectric.buildActivity(TrackEditorActivity::class.java).setup().get()
        val map = editor.findViewById<TextureMapView>(R.id.bdMapView).map
        map.tap(LatLng(36.0, 117.0))
        map.tap(LatLng(36.001, 117.0))
        // In the editor, progress 35 stands for 4 m/s.
        editor.findViewById<SeekBar>(R.id.seekSpeed).progress = 35
        editor.findViewById<View>(R.id.btnStart).performClick()
        // Replays the intent the editor sent as the service's start intent.
        return start(shadowOf(app).nextStartedService)
    }

    private fun ticks(seconds: Long): Location? {
        // Because the tick reposts every 1000 ms, idling N seconds runs N ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return host.fixes.lastOrNull()
    }

    /** Metres from a fix to a map (BD-09) point. */
    private fun Location?.to(lng: Double, lat: Double): Double {
        // Fixes are WGS-84, so the BD-09 point is converted before the distance is taken.
        val wgs = CoordinateUtils.bd09ToWgs84(lng, lat)
        return CoordinateUtils.distance(this!!.longitude, latitude, wgs[0], wgs[1])
    }

    private fun resume(service: ServiceGo) {
        val action = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("继续", action.title)
        // The Continue intent is fed straight to onStartCommand rather than firing the
        // PendingIntent.
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
    }

    @Test
    fun trackWaitsOnItsFirstPointUntilContinueThenWalks() {
        val controller = startFromEditor()
        // Without Continue, five ticks leave the fix on the first point. The altitude is the 55 m
        // the editor sent.
        assertEquals(0.0, ticks(5).to(117.0, 36.0), 0.01)
        assertEquals(55.0, host.fixes.last().altitude, 0.0)

        resume(controller.get())
        val fix = ticks(10)!!
        // 10 ticks × 4 m/s = 40 m due north, hence bearing 0.
        assertEquals(40.0, fix.to(117.0, 36.0), 0.1)
        assertEquals(4f, fix.speed, 0.01f)
        assertEquals(0f, fix.bearing, 0.1f)

        controller.destroy()
        assertNull(host.provider)
        assertTrue(windows.isEmpty())
        // After destroy, five more seconds add no fixes.
        assertEquals(host.fixes.size, ticks(5).let { host.fixes.size })
    }

    /** A, B (stay 3 s), C, each 15 m apart northward, walked at 10 m/s. */
    private fun walkThreePoints(loop: Boolean): ServiceGo {
        val points = mutableListOf(TrackPoint(117.0, 36.0), TrackPoint(117.0, 36.000135, 3000), TrackPoint(117.0, 36.00027))
        val track = Track(loop = loop, globalSpeed = 10.0, speedJitter = 0.0, points = points)
        // lng/lat equal the first point, since the service does not move onto it by itself.
        val service = start(Intent().putExtra("lng", 117.0).putExtra("lat", 36.0).putExtra("mode", 1)
            .putExtra("track_json", track.toJson())).get()
        resume(service)
        assertEquals(10.0, ticks(1).to(117.0, 36.0), 0.1)
        // Tick 2 covers the last 5 m onto B, and its 3 s stay begins.
        assertEquals(0.0, ticks(1).to(117.0, 36.000135), 0.01)
        // Three ticks count the stay down from 3000 to 0. The next tick, with nothing left, walks
        // 10 m again.
        assertEquals(0.0, ticks(3).to(117.0, 36.000135), 0.01)
        assertEquals(10.0, ticks(1).to(117.0, 36.000135), 0.1)
        assertEquals(0.0, ticks(1).to(117.0, 36.00027), 0.01)
        return service
    }

    @Test
    fun trackStaysAtAPointThenLoopsOrStopsAtTheEnd() {
        // With loop off, walking stops on C, and destroying the service leaves the last fix there.
        walkThreePoints(loop = false).onDestroy()
        assertEquals(0.0, ticks(3).to(117.0, 36.00027), 0.01)

        walkThreePoints(loop = true)
        // With loop on, the first tick after C heads back to A, 30 m away, leaving 20 m to go.
        assertEquals(20.0, ticks(1).to(117.0, 36.0), 0.1)
    }

    @Test
    fun joystickMovesTheFixAndItsWindow() {
        startFromEditor()
        val joystick = windows.single()
        val rocker = joystick.findViewById<RockerView>(R.id.rocker)
        // Laid out as 200 × 200, the centre is (100, 100), so a touch at x 190 lies past the ring
        // to the east.
        rocker.layout(0, 0, 200, 200)
        val start = ticks(0)!!

        // Past the ring to the right: full push east at the run speed.
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 190f, 100f, 0))
        val east = ticks(1)!!
        // 3.6 m is the run speed × full push × one second.
        assertEquals(3.6, CoordinateUtils.distance(start.longitude, start.latitude, east.longitude, east.latitude), 0.01)
        assertEquals(90f, east.bearing, 0.1f)

        joystick.findViewById<View>(R.id.btn_walk).performClick()
        // The walk preset changes the speed to 1.4 m/s, and the pressed button takes the darker
        // colour.
        assertEquals(1.4, ticks(1).let { CoordinateUtils.distance(east.longitude, east.latitude, it!!.longitude, it.latitude) }, 0.01)
        assertEquals(0xFF1E88E5.toInt(), (joystick.findViewById<View>(R.id.btn_walk).background as ColorDrawable).color)
        assertEquals(0xCC4A90D9.toInt(), (joystick.findViewById<View>(R.id.btn_run).background as ColorDrawable).color)

        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 190f, 100f, 0))
        val released = ticks(1)!!
        // After release the radius is 0, and with no track walking the fix stays put.
        assertEquals(released.longitude, ticks(2)!!.longitude, 0.0)

        val handle = joystick.findViewById<View>(R.id.btn_move)
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 500f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 620f, 560f, 0))
        val params = joystick.layoutParams as WindowManager.LayoutParams
        // A drag of +120, +60 px places the window at (180, 960).
        assertEquals(listOf(180, 960), listOf(params.x, params.y))

        joystick.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(windows.isEmpty())
    }

    @Test
    fun mapPickerMovesTheFixToThePickedPlace() {
        startFromEditor()
        val joystick = windows.single()
        // The picker opens centred on the current position.
        joystick.findViewById<View>(R.id.btn_map).performClick()
        val picker = windows.last()
        val map = picker.findViewById<TextureMapView>(R.id.map_in_float).map
        assertEquals(36.0, map.mapStatus.target.latitude, 0.0)

        picker.findViewById<View>(R.id.btn_go).performClick()
        // Go with no place picked keeps the picker open.
        assertTrue(picker in windows)
        map.tap(LatLng(36.01, 117.01))
        picker.findViewById<View>(R.id.btn_go).performClick()
        assertFalse(picker in windows)
        assertEquals(0.0, ticks(1).to(117.01, 36.01), 0.01)

        joystick.findViewById<View>(R.id.btn_map).performClick()
        map.tap(LatLng(36.02, 117.02))
        // Cancel closes the picker and keeps the earlier pick.
        picker.findViewById<View>(R.id.btn_cancel_map).performClick()
        assertFalse(picker in windows)
        assertEquals(0.0, ticks(1).to(117.01, 36.01), 0.01)
    }

    @Test
    fun aRefusedTestProviderIsNotFatal() {
        // With the app-op refused, addTestProvider throws. The service still shows its
        // notification and joystick but hands on no fix.
        mockLocation(AppOpsManager.MODE_ERRORED)
        val service = start(Intent().putExtra("lng", 117.0).putExtra("lat", 36.0)).get()
        ticks(3)
        assertTrue(host.fixes.isEmpty())
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertEquals(1, windows.size)
    }
}
