/*
 * Exercises the track editor through its views and its map. Taps add points, the marker menu sets
 * a stay or deletes a point, seek bars set speed and jitters, and buttons switch map type and
 * loop, clear, save or start. Results are read from the stats text, map overlays and status,
 * dialogs, toasts, the database and the started service intent.
 */
package com.caltalio.fakeLocation.track

import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.caltalio.fakeLocation.R
import com.caltalio.fakeLocation.data.BuiltinTracks
import com.caltalio.fakeLocation.data.Track
import com.caltalio.fakeLocation.data.TrackDatabase
import com.caltalio.fakeLocation.service.ServiceGo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrackEditorActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launch(extras: Intent.() -> Unit = {}): TrackEditorActivity {
        // The extras block is applied to the package's launch intent.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
        return Robolectric.buildActivity(TrackEditorActivity::class.java, intent).setup().get()
    }

    private val TrackEditorActivity.map: BaiduMap get() = findViewById<TextureMapView>(R.id.bdMapView).map
    private fun TrackEditorActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun TrackEditorActivity.markers() = map.overlays.filterIsInstance<Marker>()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The dialog's custom container holds the text input as its first child.
     */
    private fun dialogInput() = dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText

    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs work posted by the positive button before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun mockLocation(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, mode)

    private fun TrackEditorActivity.withTwoPoints(): TrackEditorActivity {
        map.tap(LatLng(36.0, 117.0))
        map.tap(LatLng(36.001, 117.0))
        findViewById<SeekBar>(R.id.seekSpeed).progress = 35
        return this
    }

    private fun TrackEditorActivity.enterStay(point: Int, seconds: String) {
        map.tapMarker(markers()[point])
        dialog().listView.performItemClick(null, 0, 0)
        dialogInput().setText(seconds)
        confirm()
    }

    @Test
    fun newTrackCentresOnTheDeviceFixButNotOnAFailedOne() {
        // Without a last known fix the map has no target.
        assertNull(launch().map.mapStatus.target)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 36.5; longitude = 117.5 })
        val status = launch().map.mapStatus
        assertEquals(36.5, status.target.latitude, 0.0)
        assertEquals(117.5, status.target.longitude, 0.0)
        assertEquals(18f, status.zoom)
    }

    @Test
    fun tapsAddNumberedPointsJoinedByAPolyline() {
        val a = launch()
        a.map.tap(LatLng(36.0, 117.0))
        // A single point gives a marker but no polyline, since a line needs two points.
        assertEquals(listOf(1, 0), listOf(a.markers().size, a.map.overlays.filterIsInstance<Polyline>().size))
        // A POI tap adds a point just as a plain tap does.
        a.map.tapPoi(MapPoi(LatLng(36.001, 117.0)))
        assertEquals(36.001, a.markers()[1].position.latitude, 0.0)
        assertEquals(2, a.map.overlays.filterIsInstance<Polyline>().single().points.size)
        assertEquals("点数: 2 | 距离: 111 m | 预计: 0秒 | 单次", a.text(R.id.tvStats))
    }

    @Test
    fun markerMenuSetsAStayTimeOrDeletesThePoint() {
        val a = launch().withTwoPoints()
        // 111.2 m at 4 m/s is 27.8 s. GoUtils.formatDuration divides as integers, so it shows 27.
        assertTrue(a.text(R.id.tvStats).endsWith("预计: 27秒 | 单次"))
        a.enterStay(1, "5")
        assertTrue(a.text(R.id.tvStats).endsWith("预计: 32秒 | 单次"))
        // An empty entry clears the stay back to 0.
        a.enterStay(1, "")
        assertTrue(a.text(R.id.tvStats).endsWith("预计: 27秒 | 单次"))

        a.map.tapMarker(a.markers()[0])
        // Menu item 1 deletes. After point 0 goes, the remaining marker is renumbered #1.
        dialog().listView.performItemClick(null, 1, 1)
        assertEquals(36.001, a.markers().single().position.latitude, 0.0)
        a.map.tapMarker(a.markers()[0])
        assertEquals("坐标点 #1", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }

    @Test
    fun seekBarsSetSpeedAndJitters() {
        val a = launch().withTwoPoints()
        assertEquals("全局速度: 4.0 m/s", a.text(R.id.tvSpeed))
        a.findViewById<SeekBar>(R.id.seekSpeed).progress = 75
        // A faster speed shortens the same 111 m to 13 s.
        assertTrue(a.text(R.id.tvStats).contains("预计: 13秒"))
        a.findViewById<SeekBar>(R.id.seekSpeedJitter).progress = 20
        a.findViewById<SeekBar>(R.id.seekPosJitter).progress = 35
        assertEquals("速度抖动: ±20%", a.text(R.id.tvSpeedJitter))
        assertEquals("位置抖动: 0.35 m", a.text(R.id.tvPosJitter))
    }

    @Test
    fun mapTypeAndLoopToggle() {
        val a = launch()
        a.findViewById<TextView>(R.id.btnMapType).performClick()
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, a.map.mapType)
        // The button's label names the type it will switch to next.
        assertEquals("普通", a.text(R.id.btnMapType))
        a.findViewById<TextView>(R.id.btnMapType).performClick()
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, a.map.mapType)
        assertEquals("卫星", a.text(R.id.btnMapType))

        a.findViewById<TextView>(R.id.btnLoop).performClick()
        assertEquals("循环: 开", ShadowToast.getTextOfLatestToast())
        // With loop on, the stats end with 循环 instead of 单次.
        assertTrue(a.text(R.id.tvStats).endsWith("| 循环"))
    }

    @Test
    fun clearAsksThenEmptiesTheTrack() {
        val a = launch().withTwoPoints()
        a.findViewById<TextView>(R.id.btnClear).performClick()
        // Clear only asks: the markers stay until the dialog is confirmed.
        assertEquals(2, a.markers().size)
        confirm()
        assertTrue(a.map.overlays.isEmpty())
        assertTrue(a.text(R.id.tvStats).startsWith("点数: 0 |"))
    }

    @Test
    fun saveNeedsAPointThenStoresTheNamedTrackAndCloses() {
        val a = launch()
        a.findViewById<TextView>(R.id.btnSave).performClick()
        assertEquals("至少添加一个点", ShadowToast.getTextOfLatestToast())
        // With no points, save shows a toast and opens no dialog.
        assertNull(ShadowDialog.getLatestDialog())

        a.withTwoPoints().findViewById<TextView>(R.id.btnSave).performClick()
        dialogInput().setText(" ")
        confirm()
        val saved = TrackDatabase(app).loadAllTracks().first()
        // A blank name is stored as 未命名.
        assertEquals("未命名", saved.name)
        assertEquals(4.0, saved.globalSpeed, 0.0)
        assertTrue(a.isFinishing)
    }

    @Test
    fun openingWithATrackIdDrawsTheStoredTrack() {
        val builtin = Track.fromJson(BuiltinTracks.DEFAULT_JSON)
        // Opens the only stored track, the seeded one.
        val a = launch { putExtra("track_id", TrackDatabase(app).loadAllTracks().single().id) }
        assertEquals(14, a.markers().size)
        assertEquals(14, a.map.overlays.filterIsInstance<Polyline>().single().points.size)
        // The map centres on the track's first point.
        assertEquals(builtin.points[0].lat, a.map.mapStatus.target.latitude, 0.0)
        assertEquals("全局速度: 4.0 m/s", a.text(R.id.tvSpeed))
        assertTrue(a.text(R.id.tvStats).endsWith("| 循环"))
    }

    @Test
    fun startChecksPointsAndGrantsThenSavesAndStartsTheService() {
        val a = launch()
        // Start checks, in this order, that there are points, that mock location is granted, and
        // that overlays are allowed. No service starts until all three pass.
        a.findViewById<TextView>(R.id.btnStart).performClick()
        assertEquals("至少添加一个点", ShadowToast.getTextOfLatestToast())
        mockLocation(AppOpsManager.MODE_ERRORED)
        a.withTwoPoints().findViewById<TextView>(R.id.btnStart).performClick()
        assertEquals("请先授权模拟位置", ShadowToast.getTextOfLatestToast())
        mockLocation(AppOpsManager.MODE_ALLOWED)
        a.findViewById<TextView>(R.id.btnStart).performClick()
        assertEquals("请先授权悬浮窗", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedService())

        ShadowSettings.setCanDrawOverlays(true)
        a.findViewById<TextView>(R.id.btnStart).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(ServiceGo::class.java.name, intent.component!!.className)
        // The intent carries the first point and the 55 m altitude.
        assertEquals(listOf(117.0, 36.0, 55.0), listOf("lng", "lat", "alt").map { intent.getDoubleExtra(it, 0.0) })
        assertEquals(1, intent.getIntExtra("mode", 0))
        val sent = Track.fromJson(intent.getStringExtra("track_json")!!)
        // The track sent to the service is also saved, under the same id.
        assertEquals(listOf(sent), TrackDatabase(app).loadAllTracks().filter { it.id == sent.id })
        assertEquals("轨迹已就绪，点【继续】开始", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
