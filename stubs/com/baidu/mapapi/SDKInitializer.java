// Stand-in for the Baidu map SDK's initializer (the SDK is served by no registry here): the
// stand-in map needs no set-up, so both calls only take the app's word.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void setAgreePrivacy(Context context, boolean agree) {}

    public static void initialize(Context context) {}
}
