/*
 * Reports whether the device declares any camera at all, through PackageManager.
 */
package com.sysatra.feature.albums

import android.content.pm.PackageManager

internal object InviteCodeScannerAvailability {
    fun isAvailable(packageManager: PackageManager): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
}
