/*
 * Maps an API level to the Android permission names the library needs. It reads no device state,
 * so callers pass the SDK level in explicitly.
 */
package com.sysatra.feature.common

import android.Manifest
import android.os.Build

object PhotoLibraryPermissionPolicy {
    fun readPermission(sdkInt: Int): String {
        return if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    fun videoPermission(): String = Manifest.permission.READ_MEDIA_VIDEO

    /**
     * Each tier adds to the one below it: API 29 adds media location, 33 splits out video, and 34
     * adds partial selection. For example, sdkInt 33 gives READ_MEDIA_IMAGES, READ_MEDIA_VIDEO and
     * ACCESS_MEDIA_LOCATION.
     */
    fun requiredPermissions(sdkInt: Int): Array<String> {
        return when {
            sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(
                readPermission(sdkInt),
                videoPermission(),
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
            sdkInt >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
                readPermission(sdkInt),
                videoPermission(),
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
            sdkInt >= Build.VERSION_CODES.Q -> arrayOf(
                readPermission(sdkInt),
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
            else -> arrayOf(readPermission(sdkInt))
        }
    }

    /**
     * Returns only the visual read permissions, without media location or partial selection. Below
     * API 33 this is the single storage permission.
     */
    fun additionalVisualPermissions(sdkInt: Int): Array<String> {
        return when {
            sdkInt >= Build.VERSION_CODES.TIRAMISU -> arrayOf(readPermission(sdkInt), videoPermission())
            else -> arrayOf(readPermission(sdkInt))
        }
    }
}
