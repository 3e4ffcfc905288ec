/*
 * Decides how a timeline photo is shared and builds the share Intent for it. When
 * requiresPlainExport holds, streamUri asks ShareRemoteImageLoader for a local file path and
 * exposes that file through the app's FileProvider. Other photos share their own uri as is. The
 * stream uri and the mimeType result are then passed to chooserIntent.
 */
package com.sysatra.feature.timeline

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.sysatra.feature.common.ShareRemoteImageLoader
import java.io.File

object PhotoViewerShare {
    private val EXPLICIT_GRANT_PACKAGES = listOf(
        "com.tencent.mm",
        "com.tencent.mobileqq",
    )

    /**
     * True only for http or https uris that also carry shareCrypto; content or file uris return
     * false.
     */
    fun requiresPlainExport(photo: TimelinePhoto): Boolean =
        photo.shareCrypto != null &&
            (photo.uri.startsWith("http://") || photo.uri.startsWith("https://"))

    fun mimeType(photo: TimelinePhoto): String =
        when {
            // Uses shareCrypto's mime type only if it starts with "image/", so a value such as
            // "application/octet-stream" falls back to "image/jpeg".
            requiresPlainExport(photo) ->
                photo.shareCrypto?.mimeType?.takeIf { it.startsWith("image/") }
                    ?: "image/jpeg"
            photo.isVideo -> "video/*"
            else -> "image/*"
        }

    suspend fun streamUri(context: Context, photo: TimelinePhoto): Uri? {
        if (!requiresPlainExport(photo)) return Uri.parse(photo.uri)
        // Cache key falls back from the stable key to the fingerprint, and then to the uri when
        // the fingerprint is null or blank.
        val path = ShareRemoteImageLoader.resolvePlainFileUri(
            context,
            photo.uri,
            photo.shareCrypto,
            photo.shareStableCacheKey
                ?: ShareRemoteImageLoader.thumbCacheKey(
                    null,
                    photo.serverFingerprintId.orEmpty().ifBlank { photo.uri },
                ),
        ) ?: return null
        val file = File(path)
        // A missing or empty file yields null, so the caller has nothing to share.
        if (!file.isFile || file.length() <= 0L) return null
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
    }

    fun chooserIntent(context: Context, stream: Uri, mimeType: String): Intent {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, stream)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // ClipData lets the read-grant flag cover content uris.
            if (stream.scheme == ContentResolver.SCHEME_CONTENT) {
                clipData = ClipData.newUri(context.contentResolver, "photo", stream)
            }
        }
        // Extra grants go only to our FileProvider uris; runCatching keeps one failed grant from
        // stopping the others or the share.
        if (stream.authority == "${context.packageName}.fileprovider") {
            EXPLICIT_GRANT_PACKAGES.forEach { pkg ->
                runCatching {
                    context.grantUriPermission(pkg, stream, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        }
        return Intent.createChooser(send, context.getString(R.string.timeline_cd_share)).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
