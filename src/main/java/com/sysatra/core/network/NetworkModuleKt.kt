/*
 * Reads the app's version name from the package manager for use in request telemetry, choosing the
 * call that suits the device's API level and returning an empty string when the lookup fails or
 * finds nothing.
 */
package com.sysatra.core.network

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

internal fun appVersionName(context: Context): String {
    return runCatching {
        // API 33 and above take PackageInfoFlags; older devices use the int-flag overload, which
        // is deprecated there.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        packageInfo.versionName.orEmpty()
    }.getOrDefault("")
}
