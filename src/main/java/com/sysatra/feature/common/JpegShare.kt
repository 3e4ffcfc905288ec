/*
 * Writes a bitmap as a JPEG into a cache subfolder and builds a system chooser intent that shares
 * one or more such images through content URIs. writeJpeg returns a FileProvider URI, which
 * callers then pass to chooserIntent; the single-URI overload delegates to the list version. Read
 * access is granted in two ways. The read flag and ClipData are set on both the send intent and
 * the chooser wrapper. Explicit per-URI grants also go to a fixed list of share-sheet packages
 * plus every activity resolved for the send intent.
 */
package com.sysatra.feature.common

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

object JpegShare {
    /**
     * These packages receive a read grant even when the resolver query does not return them.
     */
    private val SHARE_SHEET_PACKAGES = listOf(
        "com.coloros.sharesheet",
        "com.oplus.sharesheet",
        "com.android.intentresolver",
        "com.hihonor.android.internal.app",
        "com.huawei.android.internal.app",
        "com.tencent.mm",
        "com.tencent.mobileqq",
    )

    fun writeJpeg(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
    ): Uri {
        // Uses external cache when it is available and internal cache otherwise; an existing file
        // with the same name is overwritten.
        val directory = File(context.externalCacheDir ?: context.cacheDir, "invite_share")
        directory.mkdirs()
        val file = File(directory, fileName)
        FileOutputStream(file).use { stream ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                "Failed to compress share image"
            }
            stream.flush()
            // A failed sync is ignored, while a failed compress throws IllegalStateException from
            // the check above.
            runCatching { stream.fd.sync() }
        }
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
    }

    fun chooserIntent(
        context: Context,
        uri: Uri,
        title: CharSequence,
    ): Intent = chooserIntent(context, listOf(uri), title)

    fun chooserIntent(
        context: Context,
        uris: List<Uri>,
        title: CharSequence,
    ): Intent {
        // An empty list throws IllegalArgumentException, because clipData and the single-item
        // branch both read the first URI.
        require(uris.isNotEmpty())
        val clip = clipData(context, uris)
        val send = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, uris.first())
                clipData = clip
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "image/jpeg"
                putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    ArrayList(uris),
                )
                clipData = clip
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        uris.forEach { uri -> grantRead(context, send, uri) }
        return Intent.createChooser(send, title).apply {
            // The chooser gets its own ClipData built from the same URIs, so the read flag also
            // applies through the wrapper intent.
            clipData = clipData(context, uris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun clipData(context: Context, uris: List<Uri>): ClipData {
        val clip = ClipData.newUri(context.contentResolver, "image", uris.first())
        uris.drop(1).forEach { uri -> clip.addItem(ClipData.Item(uri)) }
        return clip
    }

    private fun grantRead(context: Context, send: Intent, uri: Uri) {
        // The linked set keeps insertion order and grants once to a package found both in the
        // fixed list and in the query.
        val packages = linkedSetOf<String>()
        packages.addAll(SHARE_SHEET_PACKAGES)
        runCatching {
            // If the query throws, only the fixed package list is granted.
            context.packageManager.queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY)
                .map { it.activityInfo.packageName }
        }.getOrNull()?.let(packages::addAll)
        // Each grant's failure is caught separately, so one failing package does not stop grants
        // to the rest.
        packages.forEach { pkg ->
            runCatching {
                context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }
}
