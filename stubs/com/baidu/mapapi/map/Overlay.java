// Stand-in for a drawn Baidu map overlay.
package com.baidu.mapapi.map;

public class Overlay {
}
