package com.caltalio.fakeLocation.utils

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import android.provider.Settings

object GoUtils {

    /** Metres below 1 km, else kilometres with two decimals. */
    fun formatDistance(metres: Double): String =
        if (metres < 1000) "%.0f m".format(metres) else "%.2f km".format(metres / 1000)

    fun formatDuration(ms: Long): String {
        val s = ms / 1000
        return when {
            s >= 3600 -> "${s / 3600}小时${s % 3600 / 60}分"
            s >= 60 -> "${s / 60}分${s % 60}秒"
            else -> "${s}秒"
        }
    }

    /** True when this app is chosen as the mock location app (the mock-location app-op is allowed). */
    @Suppress("DEPRECATION")
    fun isMockLocationEnabled(context: Context): Boolean {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
    }

    fun hasOverlayPermission(context: Context): Boolean = Settings.canDrawOverlays(context)
}
