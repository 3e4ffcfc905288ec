/*
 * Loads mosaic tile bitmaps whose long edge is at most pixelSide, either from a remote share
 * source or from a local media asset. loadThumbnail sends share identifiers to the registry that
 * replaceRemoteSources fills, and sends other identifiers to a database lookup followed by
 * content-resolver decoding. Local decoding reads the bounds, picks a sample size, decodes, and
 * falls back to the platform thumbnail API. Everything runs on the IO dispatcher under the
 * caller's timeout.
 */
package com.sysatra.feature.mosaic.services

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.common.ShareRemoteImageLoader
import com.sysatra.feature.mosaic.domain.MosaicAlbumPlayableIds
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap

@Singleton
class MosaicPhotoLoader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
) {
    /**
     * Keyed by share identifier; loadRemote returns null for any identifier missing from the
     * latest replacement.
     */
    private val remoteSources = ConcurrentHashMap<String, MosaicRemoteImageSource>()

    fun replaceRemoteSources(sources: Map<String, MosaicRemoteImageSource>) {
        // Replaces the whole set rather than merging, so sources left out of the new map stop
        // resolving.
        remoteSources.clear()
        remoteSources.putAll(sources)
        Log.i(TAG, "remoteSources=${sources.size}")
    }

    /**
     * Returns null on timeout, on unknown or hidden assets, and when no candidate decodes; callers
     * cannot tell these cases apart.
     */
    suspend fun loadThumbnail(localIdentifier: String, pixelSide: Int, timeoutMs: Long): Bitmap? =
        withTimeoutOrNull(timeoutMs) {
            withContext(Dispatchers.IO) {
                if (MosaicAlbumPlayableIds.isShareId(localIdentifier)) {
                    loadRemote(localIdentifier, pixelSide)
                } else {
                    // Non-share identifiers must parse as numeric media IDs; anything else yields
                    // null before the database is touched.
                    val mediaId = localIdentifier.toLongOrNull() ?: return@withContext null
                    val entity = database.localAssetDao().getById(mediaId) ?: return@withContext null
                    // Assets the user hid are never shown, even if their file still decodes.
                    if (entity.userHiddenAtMillis != null) return@withContext null
                    // A malformed stored URI becomes null, so candidateUris falls back to the
                    // MediaStore forms alone.
                    val storedUri = runCatching { Uri.parse(entity.uri) }.getOrNull()
                    loadScaled(mediaId, storedUri, pixelSide)
                }
            }
        }

    private suspend fun loadRemote(shareId: String, pixelSide: Int): Bitmap? {
        val source = remoteSources[shareId] ?: return null
        // Null when the source yields no local file path; decodeFile then decodes that file at
        // full size before downscale reduces it.
        val key = ShareRemoteImageLoader.resolvePlainFileUri(
            context = context,
            url = source.url,
            crypto = source.crypto,
            stableCacheKey = source.cacheKey,
        ) ?: return null
        val bitmap = BitmapFactory.decodeFile(key) ?: return null
        return bitmap.downscale(pixelSide)
    }

    private fun loadScaled(mediaId: Long, storedUri: Uri?, pixelSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds stay 0x0 if no candidate opens, so sampleSize returns 1 and the decode runs
        // unsampled.
        decodeBounds(mediaId, storedUri, bounds)
        val sampleSize = sampleSize(
            longest = maxOf(bounds.outWidth, bounds.outHeight),
            target = pixelSide,
        )
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // The system thumbnail is tried only after every regular decode attempt fails.
        return (decodeBitmap(mediaId, storedUri, decodeOptions)
            ?: loadSystemThumbnail(mediaId, storedUri, pixelSide))?.let { bitmap ->
            bitmap.downscale(pixelSide)
        }
    }

    // Stops at the first candidate URI that yields image dimensions.
    private fun decodeBounds(mediaId: Long, storedUri: Uri?, options: BitmapFactory.Options) {
        for (uri in candidateUris(mediaId, storedUri)) {
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            }
            // outWidth becomes positive only after a successful bounds decode, so an unreadable
            // URI moves on to the next candidate.
            if (options.outWidth > 0) return
        }
    }

    private fun decodeBitmap(
        mediaId: Long,
        storedUri: Uri?,
        options: BitmapFactory.Options,
    ): Bitmap? {
        for (uri in candidateUris(mediaId, storedUri)) {
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            }.getOrNull()?.let { return it }
        }
        return null
    }

    private fun loadSystemThumbnail(mediaId: Long, storedUri: Uri?, pixelSide: Int): Bitmap? {
        val size = Size(pixelSide, pixelSide)
        for (uri in candidateUris(mediaId, storedUri)) {
            // Below API 29 every candidate is skipped, so the method returns null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) continue
            runCatching {
                context.contentResolver.loadThumbnail(uri, size, null)
            }.getOrNull()?.let { return it }
        }
        return null
    }

    private fun candidateUris(mediaId: Long, storedUri: Uri?): List<Uri> = buildList {
        // Order sets priority: the stored URI, then the generic external images URI, then the
        // primary-volume URI on API 29+. distinct drops forms that are equal.
        if (storedUri != null && storedUri != Uri.EMPTY) add(storedUri)
        add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(
                ContentUris.withAppendedId(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    mediaId,
                ),
            )
        }
    }.distinct()

    // Largest power of two that keeps the decoded long edge at or above the target.
    private fun sampleSize(longest: Int, target: Int): Int {
        // Example: longest 4000 and target 500 double the size 1→2→4→8, since 4000/8 = 500 still
        // meets the target. The loop stops at 16 (250), returning 8.
        if (longest <= 0 || target <= 0 || longest <= target) return 1
        var size = 1
        while (longest / (size * 2) >= target) size *= 2
        return size
    }

    private fun Bitmap.downscale(maxLongEdge: Int): Bitmap {
        val longest = maxOf(width, height)
        if (longest <= maxLongEdge) return this
        // E.g. 3000x2000 with max 500 gives ratio 1/6 and 500x333; coerceAtLeast keeps very thin
        // images at least 1 pixel wide.
        val ratio = maxLongEdge.toFloat() / longest.toFloat()
        val scaled = Bitmap.createScaledBitmap(
            this,
            (width * ratio).toInt().coerceAtLeast(1),
            (height * ratio).toInt().coerceAtLeast(1),
            true,
        )
        // createScaledBitmap may return the same instance, which must stay alive; otherwise the
        // source is freed because callers only get the scaled copy.
        if (scaled != this) recycle()
        return scaled
    }

    companion object {
        private const val TAG = "MosaicPhotoLoader"
    }
}
