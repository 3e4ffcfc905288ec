package com.sysatra.feature.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands widget thumbnails to home-screen hosts through a [FileProvider] content URI. Each home package,
 * plus a few known widget hosts, gets a read grant on that URI.
 */
object WidgetThumbUri {

    /** A `content://` URI for [file], or null when [file] is missing or empty or the provider fails to resolve it. */
    fun contentUri(context: Context, file: File): Uri? {
        // A missing or zero-length file yields null, so no URI is made or granted for a thumbnail
        // with no bytes.
        if (!file.isFile || file.length() <= 0L) return null
        val app = context.applicationContext
        // getUriForFile throws for a file outside the provider's configured paths; that failure
        // becomes null instead of a crash.
        val uri = runCatching {
            FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        }.getOrNull() ?: return null
        // Every new URI is granted here, since widget hosts read it from their own process.
        grantReadToHomes(app, uri)
        return uri
    }

    private fun grantReadToHomes(context: Context, uri: Uri) {
        // One home package can expose several home activities, so names are deduplicated before
        // granting.
        val launchers = context.packageManager
            .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), GRANT_FLAGS)
            .map { it.activityInfo.packageName }
            .distinct()
        (launchers + OEM_HOSTS).distinct().forEach { pkg ->
            runCatching { context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
    }

    // `PackageManager.MATCH_DEFAULT_ONLY`
    private const val GRANT_FLAGS = 0x00010000

    // System UI and OEM launchers that are granted read access in addition to the resolved home packages.
    private val OEM_HOSTS = listOf(
        "com.android.systemui",
        "com.huawei.android.launcher",
        "com.hihonor.android.launcher",
        "com.honor.android.launcher",
    )
}
