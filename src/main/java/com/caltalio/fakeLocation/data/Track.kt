/*
 * Models a route as an ordered list of points with speed and jitter settings, and converts it to
 * and from the JSON string that TrackDatabase keeps in one text column. toJson and fromJson share
 * the same keys, with "speed" carrying globalSpeed. totalDistance and estimatedTimeMs derive a
 * path length and a duration from the points through CoordinateUtils.distance.
 */
package com.caltalio.fakeLocation.data

import com.caltalio.fakeLocation.utils.CoordinateUtils
import org.json.JSONArray
import org.json.JSONObject

data class Track(
    var id: Long = 0,
    var name: String = "",
    val points: MutableList<TrackPoint> = mutableListOf(),
    var loop: Boolean = false,
    var globalSpeed: Double = 3.0,
    var speedJitter: Double = 0.15,
    var positionJitter: Double = 0.0,
    var createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Writes one object per point in list order, so point order survives a round trip through
     * fromJson.
     */
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("name", name)
        obj.put("loop", loop)
        obj.put("speed", globalSpeed)
        obj.put("speedJitter", speedJitter)
        obj.put("positionJitter", positionJitter)
        obj.put("createdAt", createdAt)
        val arr = JSONArray()
        for (p in points) {
            val po = JSONObject()
            po.put("lng", p.lng)
            po.put("lat", p.lat)
            po.put("stayMs", p.stayMs)
            arr.put(po)
        }
        obj.put("points", arr)
        return obj.toString()
    }

    /**
     * Sums only the legs between consecutive points, so a looping track's closing leg from the
     * last point back to the first is not counted; fewer than two points gives 0.
     */
    fun totalDistance(): Double {
        if (points.size < 2) return 0.0
        var dist = 0.0
        for (i in 0 until points.size - 1) {
            dist += CoordinateUtils.distance(
                points[i].lng, points[i].lat,
                points[i + 1].lng, points[i + 1].lat
            )
        }
        return dist
    }

    fun estimatedTimeMs(): Long {
        // Speeds at or below 0.01 return 0 instead of dividing by a near-zero speed, which also
        // drops any stay time.
        if (globalSpeed <= 0.01) return 0
        // Distance over speed, times 1000, gives milliseconds; e.g. a distance of 400 at speed 4
        // gives 100000 before stays are added.
        val t = (totalDistance() / globalSpeed * 1000).toLong()
        var stay = 0L
        for (p in points) stay += p.stayMs
        return t + stay
    }

    companion object {
        /**
         * Missing top-level keys fall back to the constructor's defaults, but every point needs
         * numeric lng and lat or getDouble throws and the whole parse fails.
         */
        fun fromJson(json: String): Track {
            val obj = JSONObject(json)
            val t = Track()
            t.id = obj.optLong("id", 0)
            t.name = obj.optString("name", "")
            t.loop = obj.optBoolean("loop", false)
            t.globalSpeed = obj.optDouble("speed", 3.0)
            t.speedJitter = obj.optDouble("speedJitter", 0.15)
            t.positionJitter = obj.optDouble("positionJitter", 0.0)
            t.createdAt = obj.optLong("createdAt", System.currentTimeMillis())
            // A missing or non-array "points" value yields an empty track rather than an error.
            val arr = obj.optJSONArray("points") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val po = arr.getJSONObject(i)
                t.points.add(
                    TrackPoint(
                        lng = po.getDouble("lng"),
                        lat = po.getDouble("lat"),
                        stayMs = po.optLong("stayMs", 0)
                    )
                )
            }
            return t
        }
    }
}
