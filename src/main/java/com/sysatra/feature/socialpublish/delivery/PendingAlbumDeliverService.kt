/*
 * Copies the chosen photos, in the order given, as JPEG files into a shared system photo album.
 * deliver runs on the IO dispatcher: it validates the IDs, copies the caption through the
 * pasteboard, empties the album, then writes each copy through writeOrderedCopy. It then records
 * the album path in the store and returns an outcome listing the written URIs and the skipped IDs.
 * An empty list or an all-blank list throws; a failure on one image only adds that ID to the
 * skipped list.
 */
package com.sysatra.feature.socialpublish.delivery

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import com.sysatra.feature.shared.ShareImageExporter
import com.sysatra.feature.socialpublish.domain.SocialPlatform

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按选片顺序复制到待投放系统相册（非 App 私有缓存）。
 */
@Singleton
class PendingAlbumDeliverService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val shareImageExporter: ShareImageExporter,
    private val pendingAlbumStore: SocialPendingAlbumStore,
    private val pasteboard: SocialDeliverPasteboard,
) {
    private companion object {
        const val JPEG_MIME_TYPE = "image/jpeg"
        const val MILLIS_PER_SECOND = 1_000L
    }

    /**
     * Throws NoDeliverableAssets for an empty list and SourcePhotosMissing when every ID is blank;
     * otherwise blank IDs are simply dropped.
     */
    suspend fun deliver(platform: SocialPlatform, orderedLocalIds: List<String>, caption: SocialDeliverCaption): SocialDeliverOutcome = withContext(Dispatchers.IO) {
        if (orderedLocalIds.isEmpty()) throw SocialDeliverError.NoDeliverableAssets
        val normalizedIds = orderedLocalIds.filter { it.isNotBlank() }
        if (normalizedIds.isEmpty()) throw SocialDeliverError.SourcePhotosMissing

        // The caption is copied before any album work, and its result is reported even if no image
        // is written.
        val pasteboardResult = pasteboard.copyDefaultForDeliver(caption, platform)

        // A failure while emptying the old album is ignored so delivery still goes ahead, which
        // can leave earlier images in place.
        runCatching { clearPendingAlbum() }

        val written = mutableListOf<String>()
        val failed = mutableListOf<String>()
        val startMillis = System.currentTimeMillis()

        // Each image is time-stamped one second after the one before it, so dates follow the
        // selection order. With start T, the third image (index 2) gets T + 2000 ms and position
        // 3.
        normalizedIds.forEachIndexed { index, localId ->
            runCatching { writeOrderedCopy(sourceLocalId = localId, oneBasedIndex = index + 1, creationTimeMs = startMillis + index * MILLIS_PER_SECOND) }
                .onSuccess { written.add(it.toString()) }
                .onFailure { failed.add(localId) }
        }

        // The path is saved, and later returned, only when at least one image was written.
        if (written.isNotEmpty()) pendingAlbumStore.saveRelativePath(SocialPendingAlbumSpec.mediaStoreRelativePath)

        SocialDeliverOutcome(
            platform = platform,
            mechanism = SocialDeliverOutcome.Mechanism.PENDING_SYSTEM_ALBUM,
            captionCopied = pasteboardResult,
            deliverCaption = caption,
            pendingAlbumRelativePath = if (written.isEmpty()) null else SocialPendingAlbumSpec.mediaStoreRelativePath,
            deliveredAssetLocalIds = written,
            skippedSourceLocalIds = failed,
        )
    }

    private fun clearPendingAlbum() {
        val collection = MediaStore.Images.Media.getContentUri("external_primary")
        // The stored path is matched with a trailing "/" appended.
        val selection = "${MediaStore.Images.Media.RELATIVE_PATH}=?" to arrayOf("${SocialPendingAlbumSpec.mediaStoreRelativePath}/")
        context.contentResolver.query(collection, arrayOf(MediaStore.Images.Media._ID), selection.first, selection.second, null)?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            while (cursor.moveToNext()) {
                val uri = ContentUris.withAppendedId(collection, cursor.getLong(idIndex))
                context.contentResolver.delete(uri, null, null)
            }
        }
    }

    /**
     * Throws SourceExportFailed when the exporter returns null bytes.
     */
    private suspend fun writeOrderedCopy(sourceLocalId: String, oneBasedIndex: Int, creationTimeMs: Long): Uri {
        val jpegBytes = shareImageExporter.exportJpeg(sourceLocalId) ?: throw SocialDeliverError.SourceExportFailed
        val displayName = SocialPendingAlbumSpec.orderedResourceBaseName(oneBasedIndex, "IMG_${sourceLocalId}.jpg")

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, JPEG_MIME_TYPE)
            // DATE_ADDED is in seconds and DATE_TAKEN is in milliseconds; for example, 5_000 ms
            // gives DATE_ADDED 5.
            put(MediaStore.Images.Media.DATE_ADDED, creationTimeMs / MILLIS_PER_SECOND)
            put(MediaStore.Images.Media.DATE_TAKEN, creationTimeMs)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, SocialPendingAlbumSpec.mediaStoreRelativePath)
                put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, SocialPendingAlbumSpec.albumTitle)
                // IS_PENDING = 1 keeps the item hidden from other apps until the bytes are written
                // and the flag is cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.getContentUri("external_primary") else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A null insert means no row exists, so there is nothing to clean up before throwing.
        val uri = context.contentResolver.insert(collection, values) ?: throw SocialDeliverError.PendingAlbumUnavailable
        try {
            // A null stream is reported as SourceExportFailed and is handled by the delete in the
            // catch block.
            context.contentResolver.openOutputStream(uri)?.use { output ->
                output.write(jpegBytes)
                output.flush()
            } ?: throw SocialDeliverError.SourceExportFailed

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val publishValues = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
                context.contentResolver.update(uri, publishValues, null, null)
            }
            // Both the item and the whole collection are notified so gallery observers refresh.
            context.contentResolver.notifyChange(uri, null)
            context.contentResolver.notifyChange(collection, null)
            return uri
        } catch (error: Throwable) {
            // Any failure after insert removes the half-written row, then rethrows so deliver
            // records the ID as skipped.
            context.contentResolver.delete(uri, null, null)
            throw error
        }
    }
}
