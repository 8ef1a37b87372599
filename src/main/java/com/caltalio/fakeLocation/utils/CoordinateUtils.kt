package com.caltalio.fakeLocation.utils

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 坐标工具：球面距离、方位角、按方位移动，以及百度坐标（BD-09）转 GPS 坐标（WGS-84）。
 * Angles are in degrees, bearings clockwise from north.
 */
object CoordinateUtils {

    private const val EARTH_RADIUS = 6371000.0

    // Krasovsky 1940 ellipsoid, on which GCJ-02 offsets are computed.
    private const val KRASOVSKY_A = 6378245.0
    private const val KRASOVSKY_EE = 0.00669342162296594323

    /** Metres along the earth's surface (haversine). */
    fun distance(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS * asin(sqrt(h))
    }

    /** Initial bearing from the first point to the second, 0 until 360. */
    fun bearing(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dLng = Math.toRadians(lng2 - lng1)
        val y = sin(dLng) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLng)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** The point [lng, lat] that lies the given metres away along the bearing. */
    fun move(lng: Double, lat: Double, metres: Double, bearing: Double): DoubleArray {
        val d = metres / EARTH_RADIUS
        val b = Math.toRadians(bearing)
        val phi1 = Math.toRadians(lat)
        val phi2 = asin(sin(phi1) * cos(d) + cos(phi1) * sin(d) * cos(b))
        val lambda2 = Math.toRadians(lng) + atan2(sin(b) * sin(d) * cos(phi1), cos(d) - sin(phi1) * sin(phi2))
        return doubleArrayOf(Math.toDegrees(lambda2), Math.toDegrees(phi2))
    }

    /** BD-09 (the map's coordinates) to WGS-84 (a GPS fix's), as [lng, lat], through GCJ-02. */
    fun bd09ToWgs84(lng: Double, lat: Double): DoubleArray {
        val x = lng - 0.0065
        val y = lat - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * Math.PI * 3000 / 180)
        val theta = atan2(y, x) - 0.000003 * cos(x * Math.PI * 3000 / 180)
        val gcjLng = z * cos(theta)
        val gcjLat = z * sin(theta)
        // GCJ-02 adds an offset to WGS-84; the offset at the GCJ-02 point is taken away.
        val radLat = Math.toRadians(gcjLat)
        val magic = 1 - KRASOVSKY_EE * sin(radLat) * sin(radLat)
        val dLat = offsetLat(gcjLng - 105, gcjLat - 35) * 180 /
                (KRASOVSKY_A * (1 - KRASOVSKY_EE) / (magic * sqrt(magic)) * Math.PI)
        val dLng = offsetLng(gcjLng - 105, gcjLat - 35) * 180 /
                (KRASOVSKY_A / sqrt(magic) * cos(radLat) * Math.PI)
        return doubleArrayOf(gcjLng - dLng, gcjLat - dLat)
    }

    private fun offsetLat(x: Double, y: Double): Double =
        -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
                (20 * sin(6 * x * Math.PI) + 20 * sin(2 * x * Math.PI)) * 2 / 3 +
                (20 * sin(y * Math.PI) + 40 * sin(y / 3 * Math.PI)) * 2 / 3 +
                (160 * sin(y / 12 * Math.PI) + 320 * sin(y * Math.PI / 30)) * 2 / 3

    private fun offsetLng(x: Double, y: Double): Double =
        300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
                (20 * sin(6 * x * Math.PI) + 20 * sin(2 * x * Math.PI)) * 2 / 3 +
                (20 * sin(x * Math.PI) + 40 * sin(x / 3 * Math.PI)) * 2 / 3 +
                (150 * sin(x / 12 * Math.PI) + 300 * sin(x / 30 * Math.PI)) * 2 / 3
}
