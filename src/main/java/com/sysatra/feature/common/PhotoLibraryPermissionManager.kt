/*
 * Reads the app's photo and video permissions live through ContextCompat on every call, and turns
 * them into a library status, a permission snapshot and lists of permissions to request. The
 * per-API-level permission names come from PhotoLibraryPermissionPolicy. Full read access is
 * checked before Android 14 partial access, so a device holding both reports Authorized.
 */
package com.sysatra.feature.common

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.sysatra.core.model.PhotoLibraryAuthStatus
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PhotoLibraryPermissionManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Full access wins first, then partial selection gives Limited. Only when neither is held does
     * the rationale flag separate Denied from NotDetermined.
     */
    fun currentStatus(): PhotoLibraryAuthStatus {
        return when {
            hasReadAccess() -> PhotoLibraryAuthStatus.Authorized
            hasPartialVisualAccess() -> PhotoLibraryAuthStatus.Limited
            else -> {
                val shouldShowRationale = shouldShowRationale()
                if (shouldShowRationale) {
                    PhotoLibraryAuthStatus.Denied
                } else {
                    PhotoLibraryAuthStatus.NotDetermined
                }
            }
        }
    }

    fun hasPartialVisualAccess(): Boolean {
        // Partial user-selected access exists only from API 34, so on earlier versions this always
        // returns false.
        if (Build.VERSION.SDK_INT < 34) {
            return false
        }
        return ContextCompat.checkSelfPermission(
            context,
            partialVisualPermission(),
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** 全量或 Android 14+ 部分访问。 */
    fun hasUsableReadAccess(): Boolean {
        return hasReadAccess() || hasPartialVisualAccess()
    }

    /** 仅「已选照片/视频」部分访问。 */
    fun isLimitedSelectionOnly(): Boolean {
        // True only when the user granted a chosen subset: partial access is granted but both the
        // image and video read permissions are denied.
        return hasPartialVisualAccess() && !hasImagesReadAccess() && !hasVideoReadAccess()
    }

    fun hasReadAccess(): Boolean {
        // From API 33, either the image or the video permission counts as read access; below that,
        // one storage permission covers both.
        return if (Build.VERSION.SDK_INT >= 33) {
            hasImagesReadAccess() || hasVideoReadAccess()
        } else {
            ContextCompat.checkSelfPermission(
                context,
                readPermission(),
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun hasImagesReadAccess(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            readPermission(),
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasVideoReadAccess(): Boolean {
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                context,
                videoPermission(),
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below API 33, images and video share one storage permission, so the image check also
            // answers for video.
            hasImagesReadAccess()
        }
    }

    /** Android 10+ 需 ACCESS_MEDIA_LOCATION 才能读取媒体 GPS。 */
    fun hasMediaLocationAccess(): Boolean {
        return if (Build.VERSION.SDK_INT >= 29) {
            ContextCompat.checkSelfPermission(
                context,
                mediaLocationPermission(),
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below API 29 there is no separate media-location permission, so reading GPS is
            // treated as allowed.
            true
        }
    }

    fun permissionSnapshot(): LibraryPermissionSnapshot {
        // readGranted counts partial selection as granted, the same as hasUsableReadAccess.
        return LibraryPermissionSnapshot(
            readGranted = hasUsableReadAccess(),
            mediaLocationGranted = hasMediaLocationAccess(),
        )
    }

    fun readPermission(): String = PhotoLibraryPermissionPolicy.readPermission(Build.VERSION.SDK_INT)

    fun videoPermission(): String = PhotoLibraryPermissionPolicy.videoPermission()

    fun partialVisualPermission(): String = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED

    fun mediaLocationPermission(): String = Manifest.permission.ACCESS_MEDIA_LOCATION

    /** 需请求的照片/视频读取权限，以及 Android 10+ 读取媒体 GPS 的权限。 */
    fun requiredPermissions(): Array<String> =
        PhotoLibraryPermissionPolicy.requiredPermissions(Build.VERSION.SDK_INT)

    /** 照片读取权限，Android 13+ 另含视频读取权限。 */
    fun additionalVisualPermissions(): Array<String> =
        PhotoLibraryPermissionPolicy.additionalVisualPermissions(Build.VERSION.SDK_INT)

    private fun shouldShowRationale(): Boolean {
        // Returns false whenever the held context is not an Activity, which makes currentStatus
        // report NotDetermined rather than Denied.
        val activity = context as? Activity ?: return false
        return activity.shouldShowRequestPermissionRationale(readPermission())
    }

    fun openAppSettings() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the settings screen is started from a
        // non-Activity context.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
