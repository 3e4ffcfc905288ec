/*
 * Writes image and video bytes, or copies existing MediaStore rows, into album folders or resolved
 * buckets through the ContentResolver, and counts each item's outcome. Single-item writes first
 * look up a row by a name derived from a fingerprint id, so repeated calls return the same media
 * id instead of inserting again. Every insert follows one sequence: insert a row (pending on Q and
 * later, with an absolute file path before Q), stream the bytes, delete the row if streaming
 * fails, then clear the pending flag. Batch methods share one mutable set of names already in the
 * target, which grows after each success so later duplicates in the batch are skipped. Capture
 * time and GPS from the bytes or the caller are written to MediaStore columns and, where the
 * stored file lacks them, to its EXIF.
 */
package com.sysatra.feature.common

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only the application context and the album browser, so no mutable state is shared between
 * calls; each batch builds its own name set.
 */
@Singleton
class MediaStoreAlbumExporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val mediaStoreAlbumBrowser: MediaStoreAlbumBrowser,
) {
    /**
     * Per-item result of a batch step; writeJpegItems and copyMediaItems turn any exception thrown
     * for an item into Failed.
     */
    enum class ItemOutcome { Added, AlreadyExists, Failed }

    /**
     * Immutable running tally for a batch: each plus returns a new copy, so callers reassign, as
     * in result = result + outcome.
     */
    data class BatchResult(
        val added: Int = 0,
        val alreadyExists: Int = 0,
        val failed: Int = 0,
    ) {
        /**
         * Adds one outcome to the matching count, e.g. BatchResult(added = 2) + Added gives added
         * = 3 with the other counts unchanged.
         */
        operator fun plus(outcome: ItemOutcome): BatchResult = when (outcome) {
            ItemOutcome.Added -> copy(added = added + 1)
            ItemOutcome.AlreadyExists -> copy(alreadyExists = alreadyExists + 1)
            ItemOutcome.Failed -> copy(failed = failed + 1)
        }

        /**
         * Sums two tallies field by field, e.g. (1, 0, 2) + (3, 1, 0) gives (4, 1, 2).
         */
        operator fun plus(other: BatchResult): BatchResult =
            BatchResult(
                added = added + other.added,
                alreadyExists = alreadyExists + other.alreadyExists,
                failed = failed + other.failed,
            )
    }

    /**
     * One JPEG to write; fingerprintId only decides the file name through cachedDisplayName.
     */
    data class JpegExportItem(
        val fingerprintId: String,
        val jpegBytes: ByteArray,
    )

    /**
     * Writes each item into the named album folder and skips names already present. onProgress
     * runs once per item, after that item finishes, on the IO dispatcher.
     */
    suspend fun writeJpegBytesToFolder(
        items: List<JpegExportItem>,
        folderName: String,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> },
    ): BatchResult = withContext(Dispatchers.IO) {
        // An empty list returns zero counts without querying MediaStore.
        if (items.isEmpty()) return@withContext BatchResult()
        val imagePrefix = SysaTraMediaStorePaths.albumRelativePathPrefix(folderName)
        // Snapshot of the image names now in the folder. writeSingleJpegToRelativePath adds to
        // this set after each insert, so a second item in the batch with the same derived name
        // counts as AlreadyExists.
        val existingImageNames = loadExistingDisplayNames(folderName).toMutableSet()
        writeJpegItems(
            items = items,
            relativePath = imagePrefix,
            existingNames = existingImageNames,
            onProgress = onProgress,
        )
    }

    /**
     * Returns the id of an existing row for this fingerprint if one is found, otherwise inserts a
     * new row; in both cases capture metadata is then applied. Returns null when the insert or the
     * byte write fails.
     */
    suspend fun writeJpegReturningMediaId(
        fingerprintId: String,
        jpegBytes: ByteArray,
        folderName: String = ORIGINAL_FOLDER_NAME,
        isMotionPhoto: Boolean = false,
        capture: OriginalCaptureMetadata? = null,
    ): Long? = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val collection = imagesCollection()
        val targetPath = SysaTraMediaStorePaths.albumRelativePathPrefix(folderName)
        // An existing row is not rewritten; only its capture columns and EXIF are filled from the
        // given bytes and capture, then its id is returned.
        findExistingJpegMediaId(fingerprintId, folderName, isMotionPhoto)?.let { existingId ->
            applyCaptureToExisting(existingId, jpegBytes, capture)
            return@withContext existingId
        }

        val displayName = cachedDisplayName(fingerprintId = fingerprintId, motionPhoto = isMotionPhoto)
        // One millisecond timestamp serves the whole insert: DATE_TAKEN keeps milliseconds, while
        // DATE_ADDED and DATE_MODIFIED take seconds, e.g. 1_700_000_000_123 becomes 1_700_000_000.
        val timestamp = System.currentTimeMillis()
        val insertValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DATE_TAKEN, timestamp)
            put(MediaStore.Images.Media.DATE_ADDED, timestamp / 1000)
            put(MediaStore.Images.Media.DATE_MODIFIED, timestamp / 1000)
            // On Q and later the row is placed by RELATIVE_PATH and kept pending until the bytes
            // are written; below Q the absolute file path is set instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, targetPath)
                put(MediaStore.MediaColumns.IS_PENDING, PendingFlag.VALUE)
            } else {
                putLegacyPath(targetPath, displayName)
            }
        }

        // A null URI means no row was created, so nothing needs removing.
        val uri = resolver.insert(collection, insertValues) ?: return@withContext null
        // A null stream is turned into an exception, so both a null stream and an I/O error reach
        // the failure branch below.
        val writeResult = runCatching {
            resolver.openOutputStream(uri)?.use { out ->
                out.write(jpegBytes)
            } ?: error("openOutputStream failed")
        }

        if (writeResult.isFailure) {
            // Removes the inserted row so a failed write leaves no empty entry behind.
            resolver.delete(uri, null, null)
            Log.w(TAG, "write jpeg failed name=$displayName path=$targetPath")
            return@withContext null
        }

        // Clearing IS_PENDING publishes the row; DATE_TAKEN and DATE_MODIFIED are written again in
        // the same update with the insert's timestamp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(
                uri,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, PendingFlag.CLEARED)
                    put(MediaStore.Images.Media.DATE_TAKEN, timestamp)
                    put(MediaStore.Images.Media.DATE_MODIFIED, timestamp / 1000)
                },
                null,
                null,
            )
        }

        Log.i(TAG, "wrote jpeg name=$displayName path=$targetPath uri=$uri")
        // The media id is parsed from the end of the inserted URI, then the row gets the capture
        // metadata of the bytes just written.
        val mediaId = ContentUris.parseId(uri)
        applyCaptureToExisting(mediaId, jpegBytes, capture)
        mediaId
    }

    /**
     * Looks up by the expected name, first the motion-photo name when isMotionPhoto is set, then
     * the plain name. For example, id "ab12" with isMotionPhoto tries "MVIMG_SysaTra_ab12.jpg" and
     * then "SysaTra_ab12.jpg".
     */
    suspend fun findExistingJpegMediaId(
        fingerprintId: String,
        folderName: String = ORIGINAL_FOLDER_NAME,
        isMotionPhoto: Boolean = false,
    ): Long? = withContext(Dispatchers.IO) {
        // Blank ids are rejected before any query, even though cachedDisplayName would fall back
        // to a hash-based name for them.
        if (fingerprintId.isBlank()) return@withContext null
        val displayName = cachedDisplayName(fingerprintId = fingerprintId, motionPhoto = isMotionPhoto)
        findMediaIdByDisplayName(folderName, displayName)?.let { return@withContext it }

        // When isMotionPhoto is false both names are equal, so the second query is skipped.
        val legacyDisplayName = cachedDisplayName(fingerprintId = fingerprintId, motionPhoto = false)
        if (legacyDisplayName != displayName) {
            findMediaIdByDisplayName(folderName, legacyDisplayName)?.let { return@withContext it }
        }
        null
    }

    /**
     * Returns null for a blank id or empty bytes. Capture metadata is passed only on the image
     * route, and that route always uses the plain (non-motion) name.
     */
    suspend fun writeOriginalReturningMediaId(
        fingerprintId: String,
        bytes: ByteArray,
        mimeType: String? = null,
        folderName: String = ORIGINAL_FOLDER_NAME,
        capture: OriginalCaptureMetadata? = null,
    ): Long? {
        if (fingerprintId.isBlank() || bytes.isEmpty()) return null
        val kind = OriginalMediaKind.kind(mimeType)
        // Either check is enough for video: a MIME type that is not classified as Video can still
        // be overridden by what the bytes themselves are classified as.
        val isVideo = kind == OriginalMediaKind.Video || OriginalMediaKind.kind(bytes) == OriginalMediaKind.Video
        return if (isVideo) {
            writeVideoReturningMediaId(fingerprintId, bytes, folderName)
        } else {
            writeJpegReturningMediaId(
                fingerprintId = fingerprintId,
                jpegBytes = bytes,
                folderName = folderName,
                capture = capture,
            )
        }
    }

    /**
     * Video counterpart of writeJpegReturningMediaId: the same insert, write, delete-on-failure
     * and clear-pending sequence, but in the video collection and video album path, with an
     * exact-name lookup and no capture metadata.
     */
    suspend fun writeVideoReturningMediaId(
        fingerprintId: String,
        videoBytes: ByteArray,
        folderName: String = ORIGINAL_FOLDER_NAME,
    ): Long? = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val collection = videoCollection()
        val targetPath = SysaTraMediaStorePaths.videoAlbumRelativePathPrefix(folderName)
        // An existing row with the same .mp4 name is returned as is, and nothing is written.
        findVideoMediaIdByDisplayName(folderName, cachedDisplayName(fingerprintId, CachedFileName.VIDEO_EXTENSION))?.let {
            return@withContext it
        }

        val displayName = cachedDisplayName(fingerprintId, CachedFileName.VIDEO_EXTENSION)
        val timestamp = System.currentTimeMillis()
        val insertValues = ContentValues().apply {
            put(MediaStore.Video.VideoColumns.DISPLAY_NAME, displayName)
            put(MediaStore.Video.VideoColumns.MIME_TYPE, VideoMimeType.VALUE)
            // Date columns are only set on Q and later; below Q the row gets just the name, the
            // MIME type and the file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.VideoColumns.RELATIVE_PATH, targetPath)
                put(MediaStore.Video.VideoColumns.IS_PENDING, PendingFlag.VALUE)
                put(MediaStore.Video.VideoColumns.DATE_TAKEN, timestamp)
                put(MediaStore.Video.VideoColumns.DATE_ADDED, timestamp / 1000)
                put(MediaStore.Video.VideoColumns.DATE_MODIFIED, timestamp / 1000)
            } else {
                putLegacyPath(targetPath, displayName)
            }
        }

        val uri = resolver.insert(collection, insertValues) ?: return@withContext null
        val writeResult = runCatching {
            resolver.openOutputStream(uri)?.use { out ->
                out.write(videoBytes)
            } ?: error("openOutputStream failed")
        }

        if (writeResult.isFailure) {
            resolver.delete(uri, null, null)
            Log.w(TAG, "write video failed name=$displayName path=$targetPath")
            return@withContext null
        }

        // Only IS_PENDING is cleared here; the dates are not written again as they are in the JPEG
        // paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(
                uri,
                ContentValues().apply {
                    put(MediaStore.Video.VideoColumns.IS_PENDING, PendingFlag.CLEARED)
                },
                null,
                null,
            )
        }

        Log.i(TAG, "wrote video name=$displayName path=$targetPath uri=$uri")
        ContentUris.parseId(uri)
    }

    /**
     * Returns the id of the earliest-added image row under the album path whose name equals
     * displayName or is a numbered variant of it. For example, "SysaTra_ab12.jpg" gives stem
     * "SysaTra_ab12", ext "jpg" and the pattern "SysaTra_ab12 (%.jpg".
     */
    private fun findMediaIdByDisplayName(folderName: String, displayName: String): Long? {
        val collection = imagesCollection()
        val pathPrefix = SysaTraMediaStorePaths.albumRelativePathPrefix(folderName)
        val projection = arrayOf(MediaStore.Images.ImageColumns._ID)
        // Without a dot, substringBeforeLast returns the whole name and ext is empty, so the
        // pattern becomes "stem (%".
        val stem = displayName.substringBeforeLast('.')
        val ext = displayName.substringAfterLast('.', "")
        // Also matches names MediaStore de-duplicated as "stem (n).ext".
        val suffixPattern = if (ext.isEmpty()) {
            "$stem (%"
        } else {
            "$stem (%.$ext"
        }

        // On Q and later RELATIVE_PATH is matched as a prefix; below Q DATA holds an absolute
        // path, so the prefix may appear anywhere in it, hence the leading %.
        val (selection, selectionArgs) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND " +
                "(${MediaStore.MediaColumns.DISPLAY_NAME} = ? OR ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?)" to
                arrayOf("$pathPrefix%", displayName, suffixPattern)
        } else {
            "${MediaStore.MediaColumns.DATA} LIKE ? AND " +
                "(${MediaStore.MediaColumns.DISPLAY_NAME} = ? OR ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?)" to
                arrayOf("%$pathPrefix%", displayName, suffixPattern)
        }

        // Sorting by DATE_ADDED ascending makes the first cursor row the earliest inserted match,
        // so it is chosen over later numbered copies.
        context.contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.Images.ImageColumns.DATE_ADDED} ASC",
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            // getColumnIndexOrThrow is not caught here; its exception reaches the caller.
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)
            return cursor.getLong(idIndex)
        }
        // Reached only when the query returns a null cursor.
        return null
    }

    /**
     * Matches the exact name only, with no numbered variants and no sort order, so when several
     * rows match, the provider decides which comes first.
     */
    private fun findVideoMediaIdByDisplayName(folderName: String, displayName: String): Long? {
        val collection = videoCollection()
        val pathPrefix = SysaTraMediaStorePaths.videoAlbumRelativePathPrefix(folderName)
        val projection = arrayOf(MediaStore.Video.VideoColumns._ID)
        val (selection, selectionArgs) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "${MediaStore.Video.VideoColumns.RELATIVE_PATH} LIKE ? AND " +
                "${MediaStore.Video.VideoColumns.DISPLAY_NAME} = ?" to
                arrayOf("$pathPrefix%", displayName)
        } else {
            "${MediaStore.Video.VideoColumns.DATA} LIKE ? AND " +
                "${MediaStore.Video.VideoColumns.DISPLAY_NAME} = ?" to
                arrayOf("%$pathPrefix%", displayName)
        }

        context.contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID)
            return cursor.getLong(idIndex)
        }
        return null
    }

    /**
     * Copies existing image or video rows into the named album. The starting name set holds image
     * rows in the album folder; every name copied in this batch, image or video, is added to it as
     * it succeeds.
     */
    suspend fun copyMediaIdsToFolder(
        mediaIds: List<Long>,
        folderName: String,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> },
    ): BatchResult = withContext(Dispatchers.IO) {
        if (mediaIds.isEmpty()) return@withContext BatchResult()
        val imagePrefix = SysaTraMediaStorePaths.albumRelativePathPrefix(folderName)
        copyMediaItems(
            mediaIds = mediaIds,
            relativePath = imagePrefix,
            existingNames = loadExistingDisplayNames(folderName).toMutableSet(),
            onProgress = onProgress,
        )
    }

    /**
     * Same copy as copyMediaIdsToFolder, but the target path and its existing names come from a
     * bucket id resolved through the album browser.
     */
    suspend fun copyMediaIdsToBucket(
        mediaIds: List<Long>,
        bucketId: String,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> },
    ): BatchResult = withContext(Dispatchers.IO) {
        if (mediaIds.isEmpty()) return@withContext BatchResult()
        // The target path and the names already present both come from the bucket's write context.
        // If the bucket cannot be resolved, the whole batch fails: every id counts as failed and
        // nothing is copied.
        val write = resolveBucketWriteContext(bucketId)
            ?: return@withContext BatchResult(failed = mediaIds.size)
        copyMediaItems(
            mediaIds = mediaIds,
            relativePath = write.relativePath,
            existingNames = write.existingDisplayNames.toMutableSet(),
            onProgress = onProgress,
        )
    }

    /**
     * Bucket variant of writeJpegBytesToFolder; if the bucket cannot be resolved, every item
     * counts as failed and nothing is written.
     */
    suspend fun writeJpegBytesToBucket(
        items: List<JpegExportItem>,
        bucketId: String,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> },
    ): BatchResult = withContext(Dispatchers.IO) {
        if (items.isEmpty()) return@withContext BatchResult()
        val write = resolveBucketWriteContext(bucketId)
            ?: return@withContext BatchResult(failed = items.size)
        val relativePath = write.relativePath
        val existingNames = write.existingDisplayNames.toMutableSet()
        writeJpegItems(items, relativePath, existingNames, onProgress)
    }

    /**
     * Processes items in list order. An exception for one item counts as Failed and does not stop
     * the rest of the batch.
     */
    private suspend fun writeJpegItems(
        items: List<JpegExportItem>,
        relativePath: String,
        existingNames: MutableSet<String>,
        onProgress: (completed: Int, total: Int) -> Unit,
    ): BatchResult {
        val resolver = context.contentResolver
        var result = BatchResult()
        items.forEachIndexed { index, item ->
            val outcome = runCatching {
                writeSingleJpegToRelativePath(
                    resolver = resolver,
                    item = item,
                    relativePath = relativePath,
                    existingNames = existingNames,
                )
            }.getOrDefault(ItemOutcome.Failed)
            result = result + outcome
            // Progress reports the number processed so far, whatever the outcome, e.g. the third
            // of five items reports (3, 5).
            onProgress(index + 1, items.size)
        }
        return result
    }

    /**
     * Copy counterpart of writeJpegItems, with the same per-item catching and progress rule.
     */
    private suspend fun copyMediaItems(
        mediaIds: List<Long>,
        relativePath: String,
        existingNames: MutableSet<String>,
        onProgress: (completed: Int, total: Int) -> Unit,
    ): BatchResult {
        val resolver = context.contentResolver
        var result = BatchResult()
        mediaIds.forEachIndexed { index, mediaId ->
            val outcome = runCatching {
                copySingleMediaToRelativePath(
                    resolver = resolver,
                    mediaId = mediaId,
                    relativePath = relativePath,
                    existingNames = existingNames,
                )
            }.getOrDefault(ItemOutcome.Failed)
            result = result + outcome
            onProgress(index + 1, mediaIds.size)
        }
        return result
    }

    /**
     * The name check runs before any MediaStore call and uses only the plain name, never the
     * motion-photo name.
     */
    private fun writeSingleJpegToRelativePath(
        resolver: ContentResolver,
        item: JpegExportItem,
        relativePath: String,
        existingNames: MutableSet<String>,
    ): ItemOutcome {
        val displayName = cachedDisplayName(item.fingerprintId)
        if (displayName in existingNames) {
            Log.i(TAG, "skip existing jpeg name=$displayName path=$relativePath")
            return ItemOutcome.AlreadyExists
        }

        val collection = imagesCollection()
        // Adds a trailing slash when missing, e.g. "Pictures/Album" becomes "Pictures/Album/".
        val targetPath = if (relativePath.endsWith("/")) relativePath else "$relativePath/"
        val timestamp = System.currentTimeMillis()
        val insertValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DATE_TAKEN, timestamp)
            put(MediaStore.Images.Media.DATE_ADDED, timestamp / 1000)
            put(MediaStore.Images.Media.DATE_MODIFIED, timestamp / 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, targetPath)
                put(MediaStore.MediaColumns.IS_PENDING, PendingFlag.VALUE)
            } else {
                putLegacyPath(targetPath, displayName)
            }
        }

        val uri = resolver.insert(collection, insertValues) ?: return ItemOutcome.Failed
        val writeResult = runCatching {
            resolver.openOutputStream(uri)?.use { out ->
                out.write(item.jpegBytes)
            } ?: error("openOutputStream failed")
        }

        if (writeResult.isFailure) {
            resolver.delete(uri, null, null)
            Log.w(TAG, "write jpeg failed name=$displayName path=$targetPath")
            return ItemOutcome.Failed
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(
                uri,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, PendingFlag.CLEARED)
                    put(MediaStore.Images.Media.DATE_TAKEN, timestamp)
                    put(MediaStore.Images.Media.DATE_MODIFIED, timestamp / 1000)
                },
                null,
                null,
            )
        }

        // Recorded only after the write and the pending update, so a failed item does not block a
        // later item with the same name.
        existingNames += displayName
        Log.i(TAG, "wrote jpeg name=$displayName path=$targetPath uri=$uri")
        return ItemOutcome.Added
    }

    private fun cachedDisplayName(
        fingerprintId: String,
        extension: String = CachedFileName.EXTENSION,
        motionPhoto: Boolean = false,
    ): String {
        // Keeps letters and digits only, then the first 16. For example, "ab-12:cd" gives
        // "SysaTra_ab12cd.jpg", or "MVIMG_SysaTra_ab12cd.jpg" for a motion photo. Ids that agree
        // after this filtering share one name and so count as the same item.
        val idPart = fingerprintId
            .filter { it.isLetterOrDigit() }
            .take(CachedFileName.MAX_ID_LENGTH)
        // If filtering leaves no letters or digits, the decimal hashCode of the raw id is used
        // instead, which can carry a leading minus sign.
        val prefix = if (motionPhoto) CachedFileName.MOTION_PHOTO_PREFIX else CachedFileName.PREFIX
        return "$prefix${idPart.ifBlank { fingerprintId.hashCode().toString() }}$extension"
    }

    /**
     * Decides the collection by where the id is found, with images taking priority over videos;
     * video copies go to the path from toVideoRelativePath. An id found in neither collection is
     * Failed.
     */
    private fun copySingleMediaToRelativePath(
        resolver: ContentResolver,
        mediaId: Long,
        relativePath: String,
        existingNames: MutableSet<String>,
    ): ItemOutcome {
        val imagesCollection = imagesCollection()
        val videoCollection = videoCollection()
        // Both collections are queried even when the image lookup already succeeded.
        val imageSource = querySourceMeta(resolver, imagesCollection, mediaId)
        val videoSource = querySourceMeta(resolver, videoCollection, mediaId)
        val (collection, source, outputPath) = when {
            imageSource != null -> Triple(imagesCollection, imageSource, relativePath)
            videoSource != null -> Triple(
                videoCollection,
                videoSource,
                SysaTraMediaStorePaths.toVideoRelativePath(relativePath),
            )
            else -> return ItemOutcome.Failed
        }
        val sourceUri = ContentUris.withAppendedId(collection, mediaId)
        // The copy keeps the source's own name, so duplicates are detected by that name rather
        // than by any fingerprint name.
        val displayName = source.displayName

        if (displayName in existingNames) {
            return ItemOutcome.AlreadyExists
        }

        // Unlike the JPEG writes, no date columns are set on the copy.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, source.mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, outputPath)
                put(MediaStore.MediaColumns.IS_PENDING, PendingFlag.VALUE)
            } else {
                putLegacyPath(outputPath, displayName)
            }
        }

        val targetUri = resolver.insert(collection, values) ?: return ItemOutcome.Failed

        // Streams the source into the target. A null from either open call becomes an exception so
        // it reaches the failure branch, and the nested use blocks close the output before the
        // input.
        val copyResult = runCatching {
            resolver.openInputStream(sourceUri)?.use { input ->
                resolver.openOutputStream(targetUri)?.use { output ->
                    input.copyTo(output)
                } ?: error("openOutputStream failed")
            } ?: error("openInputStream failed")
        }

        if (copyResult.isFailure) {
            // A failed copy removes the inserted target row and is counted as Failed.
            resolver.delete(targetUri, null, null)
            return ItemOutcome.Failed
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(
                targetUri,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, PendingFlag.CLEARED)
                },
                null,
                null,
            )
        }

        existingNames += displayName
        return ItemOutcome.Added
    }

    /**
     * Collects the names of image rows under the album prefix, skipping null or blank names; a
     * null cursor yields an empty set.
     */
    private fun loadExistingDisplayNames(folderName: String): Set<String> {
        val collection = imagesCollection()
        val pathPrefix = SysaTraMediaStorePaths.albumRelativePathPrefix(folderName)
        val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
        val (selection, selectionArgs) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?" to arrayOf("$pathPrefix%")
        } else {
            "${MediaStore.MediaColumns.DATA} LIKE ?" to arrayOf("%$pathPrefix%")
        }
        val result = mutableSetOf<String>()

        context.contentResolver.query(collection, projection, selection, selectionArgs, null)?.use { cursor ->
            val index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val name = cursor.getString(index)
                if (!name.isNullOrBlank()) {
                    result += name
                }
            }
        }

        return result
    }

    // Below Q a row has no relative path, so its file path under external storage places it in
    // the album folder.
    private fun ContentValues.putLegacyPath(relativePath: String, displayName: String) {
        // The album directory is created before the row points at a file inside it; the result of
        // mkdirs is not checked.
        val albumDir = File(Environment.getExternalStorageDirectory(), relativePath)
        albumDir.mkdirs()
        put(MediaStore.MediaColumns.DATA, File(albumDir, displayName).absolutePath)
    }

    /**
     * A null result here makes a bucket batch fail as a whole.
     */
    private fun resolveBucketWriteContext(bucketId: String): MediaStoreAlbumBrowser.BucketWriteContext? =
        mediaStoreAlbumBrowser.resolveBucketWriteContext(bucketId)

    /**
     * Reads the name and MIME type of one row by _ID in the given collection; returns null when
     * the cursor is null or has no row.
     */
    private fun querySourceMeta(
        resolver: ContentResolver,
        collection: Uri,
        mediaId: Long,
    ): SourceMeta? {
        val projection = arrayOf(
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
        )
        resolver.query(
            collection,
            projection,
            "${MediaStore.MediaColumns._ID} = ?",
            arrayOf(mediaId.toString()),
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            // A missing or blank name falls back to "SysaTra_<id>.jpg", e.g. id 42 gives
            // "SysaTra_42.jpg", even for a video row. A missing MIME type falls back to
            // image/jpeg.
            return SourceMeta(
                displayName = cursor.getString(displayNameIndex)
                    ?.takeIf { it.isNotBlank() }
                    ?: defaultDisplayName(mediaId),
                mimeType = cursor.getString(mimeTypeIndex)
                    ?.takeIf { it.isNotBlank() }
                    ?: DefaultMimeType.VALUE,
            )
        }
        return null
    }

    private fun defaultDisplayName(mediaId: Long): String =
        "${DefaultFileName.PREFIX}$mediaId${DefaultFileName.EXTENSION}"

    /**
     * On Q and later the external volume URI comes from getContentUri; earlier versions use the
     * fixed EXTERNAL_CONTENT_URI. Lookups and inserts both go through this, so they search the
     * same collection they write to.
     */
    private fun imagesCollection(): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

    /**
     * Video counterpart of imagesCollection, chosen by the same version check.
     */
    private fun videoCollection(): Uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

    /**
     * Merges metadata read from the JPEG bytes with the optional capture, then writes it to the
     * row's columns and afterwards to the file's EXIF. A zero or negative id returns at once;
     * failures of the update and of the EXIF step are logged, not thrown.
     */
    fun applyCaptureToExisting(
        mediaId: Long,
        jpegBytes: ByteArray,
        capture: OriginalCaptureMetadata? = null,
    ) {
        if (mediaId <= 0L) return
        val metadata = OriginalCaptureMetadata.fromImageBytes(jpegBytes).merging(capture)
        // With neither a date nor GPS there is nothing to apply, so neither the row nor the file
        // is touched.
        if (metadata.dateTakenMillis == null && !metadata.hasGps) return

        val uri = ContentUris.withAppendedId(imagesCollection(), mediaId)
        val values = ContentValues()
        values.putCaptureColumns(metadata)
        runCatching {
            context.contentResolver.update(uri, values, null, null)
        }.onFailure { error ->
            Log.w(TAG, "update capture columns failed", error)
        }
        // Runs after the column update, whether that update succeeded or not.
        ensureCaptureExif(uri, metadata)
    }

    /**
     * Overwrites only DATE_TAKEN; a zero or negative id or time is ignored. isVideo must match the
     * row, since the URI is built from the chosen collection and the id.
     */
    fun updateDateTakenMillis(
        mediaId: Long,
        takenAtMillis: Long,
        isVideo: Boolean = false,
    ) {
        if (mediaId <= 0L || takenAtMillis <= 0L) return
        val collection = if (isVideo) {
            videoCollection()
        } else {
            imagesCollection()
        }
        val uri = ContentUris.withAppendedId(collection, mediaId)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DATE_TAKEN, takenAtMillis)
        }
        runCatching {
            context.contentResolver.update(uri, values, null, null)
        }.onFailure { error ->
            Log.w(TAG, "update DATE_TAKEN failed", error)
        }
    }

    /**
     * Only a positive date is written. GPS puts run inside runCatching, so a failure there is
     * logged and the date column already put stays.
     */
    private fun ContentValues.putCaptureColumns(capture: OriginalCaptureMetadata) {
        capture.dateTakenMillis?.takeIf { it > 0L }?.let { takenAt ->
            put(MediaStore.MediaColumns.DATE_TAKEN, takenAt)
        }
        if (capture.hasGps) {
            runCatching {
                put(MediaStore.Images.ImageColumns.LATITUDE, capture.latitude)
                put(MediaStore.Images.ImageColumns.LONGITUDE, capture.longitude)
            }.onFailure { error ->
                Log.w(TAG, "skip MediaStore GPS columns", error)
            }
        }
    }

    // Writes capture time and GPS into the file's EXIF only where the stored file lacks them.
    private fun ensureCaptureExif(uri: Uri, capture: OriginalCaptureMetadata) {
        if (capture.dateTakenMillis == null && !capture.hasGps) return
        runCatching {
            val resolver = context.contentResolver
            // Reads the stored file back to see which fields its EXIF already has; if that yields
            // nothing, an empty metadata object makes both fields count as missing.
            val exif = MediaStoreOriginalUri.readUnredactedBytes(resolver, uri, true)
                ?.let { OriginalCaptureMetadata.fromImageBytes(it) }
                ?: OriginalCaptureMetadata()
            // A null or non-positive date counts as absent on both sides, e.g. a capture date of
            // 1_700_000_000_000 against a file with no EXIF date gives needsTime true.
            val needsTime = (capture.dateTakenMillis ?: 0L) > 0L &&
                (exif.dateTakenMillis ?: 0L) <= 0L
            val needsGps = capture.hasGps && !exif.hasGps
            if (!needsTime && !needsGps) return

            // Opened for reading and writing so ExifInterface can rewrite attributes on the same
            // descriptor; a null descriptor skips the write without logging.
            context.contentResolver.openFileDescriptor(uri, "rw")?.use { pfd ->
                val write = ExifInterface(pfd.fileDescriptor)
                if (needsTime) {
                    // needsTime is only true for a positive dateTakenMillis, so it is non-null
                    // here. The same value goes to all three date tags.
                    val value = OriginalCaptureMetadata.exifDateTime(capture.dateTakenMillis!!)
                    write.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, value)
                    write.setAttribute(ExifInterface.TAG_DATETIME, value)
                    write.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, value)
                }
                if (needsGps) {
                    // If latitude or longitude were null, the !! would throw and the surrounding
                    // runCatching would log the failure.
                    OriginalCaptureMetadata.writeGps(
                        write,
                        capture.latitude!!,
                        capture.longitude!!,
                        capture.dateTakenMillis,
                    )
                }
                // Attributes set above reach the file only through this call.
                write.saveAttributes()
            }
        }.onFailure { error ->
            Log.w(TAG, "ensureCaptureExif failed", error)
        }
    }

    /**
     * Name and MIME type of a copy source, after the fallbacks in querySourceMeta.
     */
    private data class SourceMeta(
        val displayName: String,
        val mimeType: String,
    )

    /**
     * IS_PENDING values: 1 keeps a row hidden while its bytes are written, 0 publishes it.
     */
    private object PendingFlag {
        const val VALUE = 1
        const val CLEARED = 0
    }

    /**
     * Parts of fingerprint-based file names; MAX_ID_LENGTH caps the filtered id at 16 characters.
     */
    private object CachedFileName {
        const val PREFIX = "SysaTra_"
        const val MOTION_PHOTO_PREFIX = "MVIMG_SysaTra_"
        const val EXTENSION = ".jpg"
        const val VIDEO_EXTENSION = ".mp4"
        const val MAX_ID_LENGTH = 16
    }

    private object DefaultFileName {
        const val PREFIX = "SysaTra_"
        const val EXTENSION = ".jpg"
    }

    private object DefaultMimeType {
        const val VALUE = "image/jpeg"
    }

    private object VideoMimeType {
        const val VALUE = "video/mp4"
    }

    /**
     * ORIGINAL_FOLDER_NAME is the default folder for the single-item writes and lookups.
     */
    companion object {
        private const val TAG = "MediaStoreAlbumExporter"
        const val ORIGINAL_FOLDER_NAME = "Originals"
    }
}
