/*
 * Checks the distance and duration text formats with one value per unit.
 */
package com.caltalio.fakeLocation.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class GoUtilsTest {

    @Test
    fun formatsEachUnit() {
        assertEquals(listOf("999 m", "1.23 km"), listOf(999.0, 1234.0).map { GoUtils.formatDistance(it) })
        // 59999 ms gives 59秒, so seconds truncate.
        assertEquals(listOf("59秒", "2分5秒", "1小时2分"), listOf(59_999L, 125_000L, 3_725_000L).map { GoUtils.formatDuration(it) })
    }
}
