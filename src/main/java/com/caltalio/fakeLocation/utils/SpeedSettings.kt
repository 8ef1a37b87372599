package com.caltalio.fakeLocation.utils

/** The joystick's speed presets, in m/s. */
object SpeedSettings {
    var walkSpeed = 1.4
    var runSpeed = 3.6
    var bikeSpeed = 6.0
}
