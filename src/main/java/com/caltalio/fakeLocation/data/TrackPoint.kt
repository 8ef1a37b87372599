/*
 * One route vertex as longitude, latitude and a pause in milliseconds, defaulting to no pause.
 */
package com.caltalio.fakeLocation.data

data class TrackPoint(
    var lng: Double,
    var lat: Double,
    var stayMs: Long = 0
)
