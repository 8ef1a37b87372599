/*
 * Checks CoordinateUtils on fixed points: BD-09 to WGS-84 conversion, and distance, bearing and
 * move, with move's result fed back into the other two.
 */
package com.caltalio.fakeLocation.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CoordinateUtilsTest {

    @Test
    fun bd09ToWgs84GoesThroughGcj02() {
        // Published pairs: BD-09 (116.404, 39.915) is GCJ-02 (116.397627, 39.908657), which is
        // WGS-84 (116.391384, 39.907253); the two lie about 900 m apart.
        val wgs = CoordinateUtils.bd09ToWgs84(116.404, 39.915)
        assertEquals(116.3913837, wgs[0], 1e-6)
        assertEquals(39.9072532, wgs[1], 1e-6)
    }

    @Test
    fun distanceBearingAndMoveAgree() {
        // One degree of latitude is about 111195 m on a sphere of radius 6371 km.
        assertEquals(111195.0, CoordinateUtils.distance(117.0, 36.0, 117.0, 37.0), 1.0)
        assertEquals(0.0, CoordinateUtils.bearing(117.0, 36.0, 117.0, 37.0), 1e-9)
        assertEquals(180.0, CoordinateUtils.bearing(117.0, 37.0, 117.0, 36.0), 1e-9)
        // West is 270, not -90.
        assertEquals(270.0, CoordinateUtils.bearing(117.0, 0.0, 116.0, 0.0), 1e-9)

        val p = CoordinateUtils.move(117.0, 36.0, 50.0, 135.0)
        // Measuring back from the moved point must return the given 50 m and 135°.
        assertEquals(50.0, CoordinateUtils.distance(117.0, 36.0, p[0], p[1]), 1e-6)
        assertEquals(135.0, CoordinateUtils.bearing(117.0, 36.0, p[0], p[1]), 1e-3)
    }
}
