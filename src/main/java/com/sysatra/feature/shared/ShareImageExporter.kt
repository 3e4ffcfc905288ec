/*
 * Loads a locally indexed media item by its numeric id and returns its original bytes, a Bitmap,
 * or a downscaled share JPEG held in memory or written to a file. Each public method parses the
 * id, fetches the database row, returns null for rows the user has hidden, then tries sources in a
 * fixed order: content URIs, then the file path from the DATA column, then thumbnails. Videos skip
 * the byte path and use a platform thumbnail or a decoded frame instead. JPEG export gathers
 * capture metadata from the original bytes and the row, then applies it to the encoded output. All
 * public methods run on Dispatchers.IO, and the class keeps no mutable state between calls.
 */
package com.sysatra.feature.shared

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.common.MediaStoreOriginalUri
import com.sysatra.feature.common.OriginalCaptureMetadata
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.use
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class ShareImageExporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val permissionManager: PhotoLibraryPermissionManager,
) {
    /**
     * Returns null for a non-numeric id, a missing or hidden row, or when no source yields
     * non-empty bytes. It never falls back to thumbnails, so any result comes from the original
     * file.
     */
    suspend fun readOriginalImageBytes(localAssetId: String): ByteArray? = withContext(Dispatchers.IO) {
        val mediaId = localAssetId.toLongOrNull() ?: return@withContext null
        val entity = database.localAssetDao().getById(mediaId) ?: return@withContext null
        if (entity.userHiddenAtMillis != null) return@withContext null
        // A malformed stored URI string becomes null instead of throwing. The MediaStore URIs
        // built from the id are still tried.
        val uri = runCatching { Uri.parse(entity.uri) }.getOrNull()
        readOriginalBytes(mediaId, uri)?.takeIf { it.isNotEmpty() }
    }

    /**
     * 编码为分享用 JPEG：长边最多 [maxLongEdge]，并把拍摄时间与位置元数据写入结果。
     */
    suspend fun exportJpeg(
        localAssetId: String,
        maxLongEdge: Int = DEFAULT_MAX_LONG_EDGE,
        jpegQuality: Int = DEFAULT_JPEG_QUALITY,
    ): ByteArray? = withContext(Dispatchers.IO) {
        val mediaId = localAssetId.toLongOrNull() ?: return@withContext null
        val entity = database.localAssetDao().getById(mediaId) ?: return@withContext null
        if (entity.userHiddenAtMillis != null) return@withContext null
        val uri = runCatching { Uri.parse(entity.uri) }.getOrNull()
        // Only an exact match with "video" takes the video path. Any other value, including null,
        // is treated as an image.
        val isVideo = entity.contentKindRaw == VIDEO_CONTENT_KIND
        if (isVideo) {
            // A video frame has no source bytes, so its capture metadata comes from the database
            // row alone.
            val frame = extractVideoFrame(mediaId, uri) ?: return@withContext null
            return@withContext encodeShareJpeg(
                bitmap = frame,
                maxLongEdge = maxLongEdge,
                jpegQuality = jpegQuality,
                capture = captureOf(entity, sourceBytes = null),
            )
        }
        // If the original bytes exist but BitmapFactory cannot decode them, the pixels come from a
        // thumbnail. The bytes are still passed to captureOf, so the original's metadata is kept.
        val sourceBytes = readOriginalBytes(mediaId, uri)
        var bitmap: Bitmap? = null
        if (sourceBytes != null) {
            bitmap = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size)
        }
        if (bitmap == null) {
            bitmap = loadThumbnailBitmap(mediaId, uri)
        }
        val source = bitmap ?: return@withContext null
        encodeShareJpeg(
            bitmap = source,
            maxLongEdge = maxLongEdge,
            jpegQuality = jpegQuality,
            capture = captureOf(entity, sourceBytes),
        )
    }

    suspend fun exportJpegToFile(
        localAssetId: String,
        outputFile: File,
        maxLongEdge: Int = DEFAULT_MAX_LONG_EDGE,
        jpegQuality: Int = DEFAULT_JPEG_QUALITY,
    ): File? = withContext(Dispatchers.IO) {
        // Nothing is written when export returns null, so an existing outputFile stays untouched.
        // The result of mkdirs is ignored, so a directory that cannot be created surfaces as an
        // exception from writeBytes.
        val bytes = exportJpeg(localAssetId, maxLongEdge, jpegQuality) ?: return@withContext null
        outputFile.parentFile?.mkdirs()
        outputFile.writeBytes(bytes)
        outputFile
    }

    /**
     * Returns the bitmap at full decoded size with no downscaling and no recycling; the caller
     * owns it.
     */
    suspend fun loadBitmap(localAssetId: String): Bitmap? = withContext(Dispatchers.IO) {
        val mediaId = localAssetId.toLongOrNull() ?: return@withContext null
        val entity = database.localAssetDao().getById(mediaId) ?: return@withContext null
        if (entity.userHiddenAtMillis != null) return@withContext null
        val uri = runCatching { Uri.parse(entity.uri) }.getOrNull()
        val isVideo = entity.contentKindRaw == VIDEO_CONTENT_KIND
        when {
            isVideo -> extractVideoFrame(mediaId, uri)
            else -> {
                val bytes = readOriginalBytes(mediaId, uri)
                bytes?.let { raw -> BitmapFactory.decodeByteArray(raw, 0, raw.size) }
                    ?: loadThumbnailBitmap(mediaId, uri)
            }
        }
    }

    /**
     * Candidate URIs are tried first and the first non-null read wins. The DATA-column file path
     * is used only after every URI has failed.
     */
    private fun readOriginalBytes(mediaId: Long, storedUri: Uri?): ByteArray? {
        val contentUris = candidateUris(mediaId, storedUri)
        for (uri in contentUris) {
            val raw = readBytesFromUri(uri)
            if (raw != null) return raw
        }
        return readBytesFromDataColumn(mediaId)
    }

    /**
     * For each candidate, Android Q and later try loadThumbnail first, swallowing errors. If that
     * fails, the frame at time 0 snapped to the closest sync frame is decoded. The retriever is
     * released on every iteration, even when setDataSource throws, because the release sits
     * outside the runCatching.
     */
    private fun extractVideoFrame(mediaId: Long, storedUri: Uri?): Bitmap? {
        for (uri in videoCandidateUris(mediaId, storedUri)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runCatching {
                    context.contentResolver.loadThumbnail(uri, Size(THUMB_LONG_EDGE, THUMB_LONG_EDGE), null)
                }.getOrNull()?.let { return it }
            }
            val retriever = MediaMetadataRetriever()
            val frame = runCatching {
                retriever.setDataSource(context, uri)
                retriever.getFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                )
            }.getOrNull()
            runCatching { retriever.release() }
            if (frame != null) return frame
        }
        return null
    }

    private fun videoCandidateUris(mediaId: Long, storedUri: Uri?): List<Uri> {
        val uris = mutableListOf<Uri>()
        // Uri.EMPTY is treated like a missing URI. Video collection URIs are used here, unlike
        // candidateUris, which builds from the Images collection.
        if (storedUri != null && storedUri != Uri.EMPTY) uris += storedUri
        uris += ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uris += ContentUris.withAppendedId(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                mediaId,
            )
        }
        // Removing duplicates stops the same URI from being opened twice when the stored URI
        // equals one built from the id.
        return uris.distinct()
    }

    private fun candidateUris(mediaId: Long, storedUri: Uri?): List<Uri> {
        val uris = mutableListOf<Uri>()
        // Order matters: the stored URI comes first, then the generic external images URI, then
        // the primary-volume URI on Q and later.
        if (storedUri != null && storedUri != Uri.EMPTY) uris += storedUri
        uris += ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uris += ContentUris.withAppendedId(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                mediaId,
            )
        }
        return uris.distinct()
    }

    /**
     * The third argument passes the current media-location permission state on each call, so a
     * permission change takes effect on the next read.
     */
    private fun readBytesFromUri(uri: Uri): ByteArray? =
        MediaStoreOriginalUri.readUnredactedBytes(
            context.contentResolver,
            uri,
            permissionManager.hasMediaLocationAccess(),
        )

    /**
     * Queries only the Images collection. It returns null when there is no row, the column is
     * absent, the path is null or not a regular file, the read fails, or the file is empty. The
     * cursor is closed by use, even on the early returns.
     */
    private fun readBytesFromDataColumn(mediaId: Long): ByteArray? {
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        val selection = "${MediaStore.MediaColumns._ID}=?"
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            arrayOf(mediaId.toString()),
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            val path = (if (idx >= 0) cursor.getString(idx) else null) ?: return null
            val file = File(path)
            if (!file.isFile) return null
            return runCatching { file.readBytes() }.getOrNull()?.takeIf { it.isNotEmpty() }
        }
        return null
    }

    /**
     * On Q and later, each candidate gets a loadThumbnail attempt. On every version, and on Q and
     * later once all candidates fail, the deprecated MINI_KIND thumbnail lookup by id is the last
     * resort.
     */
    private fun loadThumbnailBitmap(mediaId: Long, storedUri: Uri?): Bitmap? {
        val contentUris = candidateUris(mediaId, storedUri)
        for (uri in contentUris) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val thumb = context.contentResolver.loadThumbnail(
                        uri,
                        Size(THUMB_LONG_EDGE, THUMB_LONG_EDGE),
                        null,
                    )
                    if (thumb != null) return thumb
                } catch (_: Throwable) {
                    // try next uri
                }
            }
        }
        @Suppress("DEPRECATION")
        return runCatching {
            MediaStore.Images.Thumbnails.getThumbnail(
                context.contentResolver,
                mediaId,
                MediaStore.Images.Thumbnails.MINI_KIND,
                null,
            )
        }.getOrNull()
    }

    /**
     * Recycles the input whenever a scaled copy was made, and always recycles the scaled bitmap
     * after compressing. The caller's bitmap must not be used after this call. Returns null if
     * compress reports failure.
     */
    private fun encodeShareJpeg(
        bitmap: Bitmap,
        maxLongEdge: Int,
        jpegQuality: Int,
        capture: OriginalCaptureMetadata,
    ): ByteArray? {
        val scaled = bitmap.downscaleToLongEdge(maxLongEdge)
        if (scaled !== bitmap) bitmap.recycle()
        return ByteArrayOutputStream().use { out ->
            val ok = scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)
            scaled.recycle()
            if (!ok) return null
            capture.ensureInImageBytes(out.toByteArray())
        }
    }

    /**
     * Without source bytes, the image side starts as empty metadata, so only the row's date and
     * location feed the merge.
     */
    private fun captureOf(entity: LocalAssetEntity, sourceBytes: ByteArray?): OriginalCaptureMetadata {
        val fromImage = sourceBytes?.let { OriginalCaptureMetadata.fromImageBytes(it) }
            ?: OriginalCaptureMetadata()
        val fromRow = OriginalCaptureMetadata.fromLocalAsset(
            entity.dateTakenMillis,
            entity.latitude,
            entity.longitude,
        )
        // The image metadata is the receiver and the row metadata is the argument; merging decides
        // how they combine.
        return fromImage.merging(fromRow)
    }

    /**
     * Returns the same instance when no scaling is needed, which encodeShareJpeg detects by
     * identity. For example, 4096x3072 with a limit of 2048 gives a scale of 0.5 and a 2048x1536
     * result.
     */
    private fun Bitmap.downscaleToLongEdge(maxLongEdge: Int): Bitmap {
        val w = width
        val h = height
        val longEdge = max(w, h)
        if (longEdge <= maxLongEdge) return this
        val scale = maxLongEdge.toFloat() / longEdge
        // The floor of 1 keeps extreme aspect ratios valid. For example, 10000x1 scales the height
        // to 0, which becomes 1.
        val nw = (w * scale).toInt().coerceAtLeast(1)
        val nh = (h * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(this, nw, nh, true)
    }

    private companion object {
        /**
         * The share JPEG defaults to a 2048-pixel long edge at quality 85. The thumbnail size
         * requested from loadThumbnail is also 2048 square.
         */
        const val DEFAULT_MAX_LONG_EDGE = 2048
        const val DEFAULT_JPEG_QUALITY = 85
        const val THUMB_LONG_EDGE = 2048
        const val VIDEO_CONTENT_KIND = "video"
    }
}
