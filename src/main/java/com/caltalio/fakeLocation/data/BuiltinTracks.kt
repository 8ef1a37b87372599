/*
 * Holds a single predefined route, as a display name plus a serialized track in the JSON shape
 * that Track.fromJson reads, so TrackDatabase can insert it when the table is created.
 */
package com.caltalio.fakeLocation.data

/**
 * 内置路线 —— 默认预加载的示例路线。
 */
object BuiltinTracks {

    /**
     * Stored in the name column; it matches the name inside DEFAULT_JSON, so the list row and the
     * parsed track agree.
     */
    const val DEFAULT_NAME = "默认路线"

    /**
     * The embedded id of 0 is replaced by the row id on load, "speed" maps to globalSpeed, and the
     * route loops through 14 points with no stays.
     */
    const val DEFAULT_JSON = "{\"id\":0,\"name\":\"默认路线\",\"loop\":true,\"speed\":4,\"speedJitter\":0.09,\"positionJitter\":0.08,\"createdAt\":0,\"points\":[{\"lng\":117.54366458646174,\"lat\":36.679673212495736,\"stayMs\":0},{\"lng\":117.54351323464941,\"lat\":36.67960407524139,\"stayMs\":0},{\"lng\":117.54339822642751,\"lat\":36.679462575729936,\"stayMs\":0},{\"lng\":117.54338791934197,\"lat\":36.679307901367096,\"stayMs\":0},{\"lng\":117.54362430720623,\"lat\":36.678949867198455,\"stayMs\":0},{\"lng\":117.54372847439876,\"lat\":36.6787220152294,\"stayMs\":0},{\"lng\":117.54386422908523,\"lat\":36.67849709067288,\"stayMs\":0},{\"lng\":117.54423702221577,\"lat\":36.67844721642739,\"stayMs\":0},{\"lng\":117.54464765087846,\"lat\":36.67866736299453,\"stayMs\":0},{\"lng\":117.54455377236522,\"lat\":36.67899961567297,\"stayMs\":0},{\"lng\":117.54435314457903,\"lat\":36.679350974447836,\"stayMs\":0},{\"lng\":117.54415166026757,\"lat\":36.67964392318137,\"stayMs\":0},{\"lng\":117.54396005947262,\"lat\":36.679764088741386,\"stayMs\":0},{\"lng\":117.54362764858833,\"lat\":36.67967215076833,\"stayMs\":0}]}"
}
