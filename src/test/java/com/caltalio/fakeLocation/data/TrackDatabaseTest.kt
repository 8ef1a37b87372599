/*
 * Checks Track's JSON round trip, distance and time estimate, and TrackDatabase's behaviour on
 * Robolectric's application. The database is seeded with one built-in track, a save inserts and
 * then updates, tracks list newest first, and delete removes a track.
 */
package com.caltalio.fakeLocation.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackDatabaseTest {

    /**
     * Two points 0.001° of latitude apart, the first with a 2.5 s stay.
     */
    private fun track(name: String) = Track(
        name = name, loop = true, globalSpeed = 4.0, speedJitter = 0.2, positionJitter = 0.35, createdAt = 7,
        points = mutableListOf(TrackPoint(117.0, 36.0, 2500), TrackPoint(117.0, 36.001))
    )

    @Test
    fun jsonRoundTripDistanceAndEta() {
        val t = track("a")
        assertEquals(t, Track.fromJson(t.toJson()))
        // 0.001 degree of latitude is about 111.2 m; at 4 m/s that is 27.8 s, plus the 2.5 s stay.
        assertEquals(111.2, t.totalDistance(), 0.1)
        assertEquals(27798L + 2500L, t.estimatedTimeMs())
        // A point without lng fails the whole parse; a missing stay is 0.
        assertTrue(runCatching { Track.fromJson("""{"points":[{"lat":1}]}""") }.isFailure)
        assertEquals(0L, Track.fromJson("""{"points":[{"lng":1,"lat":2}]}""").points[0].stayMs)
    }

    @Test
    fun seedsInsertsUpdatesListsNewestFirstAndDeletes() {
        val db = TrackDatabase(RuntimeEnvironment.getApplication())
        // A fresh database already holds exactly one built-in track, created at 0.
        val seeded = db.loadAllTracks().single()
        assertEquals(BuiltinTracks.DEFAULT_NAME, seeded.name)
        assertEquals(14, seeded.points.size)
        assertEquals(0L, seeded.createdAt)

        val a = track("a")
        // The first save inserts and writes the new id back into the track. The second save of the
        // same object updates that row instead of adding one.
        val id = db.saveTrack(a)
        assertEquals(id, a.id)
        a.name = "b"
        db.saveTrack(a)
        // The saved track, created at 7, lists before the seeded one, created at 0.
        assertEquals(listOf("b", BuiltinTracks.DEFAULT_NAME), db.loadAllTracks().map { it.name })
        assertEquals(id, db.loadAllTracks().first().id)

        db.deleteTrack(id)
        assertEquals(listOf(seeded.id), db.loadAllTracks().map { it.id })
    }
}
