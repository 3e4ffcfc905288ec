/*
 * Turns a local photo's Room row id into upload-ready bytes and a MIME type, and also offers cheap
 * readability checks. exportOriginal looks up the row and reads the content, trying an unredacted
 * MediaStore read first and a plain stream as fallback. It merges capture metadata from the file
 * and the row, normalizes the still (HEIC for live inputs when encoding works), writes the
 * metadata back and picks a MIME type. Database and content access run on Dispatchers.IO, but
 * isContentUriReadable does not switch threads itself.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.net.Uri
import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.common.MediaStoreOriginalUri
import com.sysatra.feature.common.MotionPhotoHints
import com.sysatra.feature.common.OriginalCaptureMetadata
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports local originals referenced by Room's `uri` column.
 *
 * Live Photo / Motion Photo inputs are normalized to a still HEIC when
 * encoding succeeds; otherwise the still is normalized for original upload.
 */
@Singleton
class OriginalAssetExporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val permissionManager: PhotoLibraryPermissionManager
) {
    /**
     * @return true when the row for [localAssetId] exists, is not hidden and
     * its `uri` is readable (see [isContentUriReadable]).
     */
    suspend fun isLocalMediaReadable(localAssetId: String): Boolean =
        withContext(Dispatchers.IO) {
            // A non-numeric id such as "abc" yields false before any query, and so does a missing
            // row.
            val row = database.localAssetDao().getById(localAssetId.toLongOrNull() ?: return@withContext false)
                ?: return@withContext false
            // Hidden rows count as unreadable even if the file still exists.
            if (row.userHiddenAtMillis != null) return@withContext false
            isContentUriReadable(row.uri)
        }

    /**
     * Lightweight check that a local `content://` row is still readable.
     *
     * Opens the backing file descriptor and closes it immediately — this
     * avoids loading potentially large files just to check existence.
     *
     * Returns `false` on:
     * - blank / unparseable [uriString]
     * - a non-`content` URI whose string does not start with `http`
     * - the FD cannot be opened
     *
     * Non-`content` URI strings starting with `http` are treated as
     * **readable** without probing.
     */
    fun isContentUriReadable(uriString: String?): Boolean {
        if (uriString.isNullOrBlank()) return false
        val uri = runCatching { Uri.parse(uriString) }.getOrNull() ?: return false
        if (uri.scheme != "content") return uriString.startsWith("http")
        return runCatching {
            // use closes the descriptor at once, so only access is tested; a null descriptor or
            // any thrown exception becomes false.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false
        }.getOrDefault(false)
    }

    /**
     * Returns null if the id is not numeric, the row is missing or hidden, the uri cannot be
     * parsed, or no non-empty bytes can be read.
     */
    suspend fun exportOriginal(localAssetId: String): ExportedOriginal? =
        withContext(Dispatchers.IO) {
            val row = database.localAssetDao().getById(localAssetId.toLongOrNull() ?: return@withContext null)
                ?: return@withContext null
            if (row.userHiddenAtMillis != null) return@withContext null

            val uri = runCatching { Uri.parse(row.uri) }.getOrNull()
                ?: return@withContext null

            // The unredacted read is given the current location-access state; a null result falls
            // back to the plain stream read before the export gives up.
            val originalBytes =
                MediaStoreOriginalUri.readUnredactedBytes(
                    resolver = context.contentResolver,
                    uri = uri,
                    hasMediaLocationAccess = permissionManager.hasMediaLocationAccess()
                ) ?: readOriginalBytes(uri) ?: run {
                    // Backing content is unavailable; nothing to export.
                    Log.w(TAG, "exportOriginal missing media localId=$localAssetId uri=$uri")
                    return@withContext null
                }
            // The fallback read already drops empty content; this check also catches an empty
            // result from the unredacted read.
            if (originalBytes.isEmpty()) return@withContext null

            // Metadata parsed from the file is combined with the row's date and coordinates, and
            // this merged value is what gets written back later.
            val rawMetadata = OriginalCaptureMetadata.fromImageBytes(originalBytes)
                .merging(
                    OriginalCaptureMetadata.fromLocalAsset(
                        dateTakenMillis = row.dateTakenMillis,
                        latitude = row.latitude,
                        longitude = row.longitude
                    )
                )
            // Either the row flag or a hint taken from the uri string marks the asset as live.
            val isLive =
                row.isLivePhoto || MotionPhotoHints.fromUriOrDisplayName(row.uri)
            val normalizedStill =
                if (isLive) {
                    StillHeicEncoder.toHeic(originalBytes, rawMetadata)
                        ?: StillImageNormalizer.forIosOriginalUpload(originalBytes, rawMetadata)
                } else {
                    StillImageNormalizer.forIosOriginalUpload(originalBytes, rawMetadata)
                }
            // Logged only when the byte count changed, which is a cheap sign that the image was
            // re-encoded.
            if (normalizedStill.size != originalBytes.size) {
                Log.i(
                    TAG,
                    "normalized still in=${originalBytes.size} out=${normalizedStill.size} " +
                        "jpeg=${MotionPhotoExtractor.isJpeg(normalizedStill)} " +
                        "heic=${MotionPhotoExtractor.isHeic(normalizedStill)} live=$isLive"
                )
            }
            // Metadata is reapplied to the normalized bytes, then parsed back so the log compares
            // what went in with what the output actually carries.
            val exportBytes = rawMetadata.ensureInImageBytes(normalizedStill)
            val writtenMetadata = OriginalCaptureMetadata.fromImageBytes(exportBytes)
            Log.i(
                TAG,
                "exportOriginal localId=$localAssetId inGps=${rawMetadata.hasGps} " +
                    "inLat=${rawMetadata.latitude} inLng=${rawMetadata.longitude} " +
                    "outGps=${writtenMetadata.hasGps} outLat=${writtenMetadata.latitude} " +
                    "outLng=${writtenMetadata.longitude} date=${writtenMetadata.dateTakenMillis}"
            )

            // HEIC output is always labelled image/heic. If the output is the very array that was
            // read, or is not JPEG, the resolver's type is tried first, then byte sniffing, then
            // image/jpeg; any other JPEG output is labelled image/jpeg directly.
            val mimeType = when {
                MotionPhotoExtractor.isHeic(exportBytes) -> MIME_HEIC
                exportBytes === originalBytes || !MotionPhotoExtractor.isJpeg(exportBytes) ->
                    context.contentResolver.getType(uri)?.takeIf { it.isNotBlank() }
                        ?: sniffMimeType(exportBytes)
                        ?: MIME_JPEG
                else -> MIME_JPEG
            }
            ExportedOriginal(data = exportBytes, mimeType = mimeType)
        }

    /**
     * Read failures are logged and become null, and an empty read also becomes null so callers
     * treat it like missing content.
     */
    private fun readOriginalBytes(uri: Uri): ByteArray? =
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { input -> input.readBytes() }
        }.onFailure { error ->
            Log.w(TAG, "readOriginalBytes failed uri=$uri", error)
        }.getOrNull()?.takeIf { it.isNotEmpty() }

    private fun sniffMimeType(bytes: ByteArray): String? {
        if (bytes.size >= JPEG_MAGIC.size && bytes[0] == JPEG_MAGIC[0] && bytes[1] == JPEG_MAGIC[1]) {
            return MIME_JPEG
        }
        if (bytes.size >= PNG_MAGIC.size && bytes.copyOfRange(0, PNG_MAGIC.size)
                .contentEquals(PNG_MAGIC)
        ) {
            return MIME_PNG
        }
        // Bytes 4..7 and 8..11 hold an ISO-BMFF box type and major brand: at least 12 bytes with
        // brand heic or heif means HEIC, and an ftyp box with any other brand is reported as MP4.
        if (bytes.size >= HEIC_BRAND_END) {
            val brand = bytes.copyOfRange(HEIC_BRAND_START, HEIC_BRAND_END)
            if (brand.contentEquals(HEIC_BRAND) || brand.contentEquals(HEIF_BRAND)) {
                return MIME_HEIC
            }
            if (bytes.copyOfRange(FTYP_START, FTYP_END).contentEquals(FTYP)) {
                return MIME_MP4
            }
        }
        return null
    }

    /**
     * Because data is a ByteArray, the generated equals and hashCode compare the array by
     * reference, not by content.
     */
    data class ExportedOriginal(
        val data: ByteArray,
        val mimeType: String
    )

    private companion object {
        const val TAG = "OriginalAssetExporter"
        const val MIME_JPEG = "image/jpeg"
        const val MIME_PNG = "image/png"
        const val MIME_HEIC = "image/heic"
        const val MIME_MP4 = "video/mp4"
        const val DEFAULT_MIME_TYPE = MIME_JPEG

        val JPEG_MAGIC = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
        val PNG_MAGIC = byteArrayOf(
            0x89.toByte(),
            0x50,
            0x4E,
            0x47,
            0x0D,
            0x0A,
            0x1A,
            0x0A
        )
        const val FTYP_START = 4
        const val FTYP_END = 8
        const val HEIC_BRAND_START = 8
        const val HEIC_BRAND_END = 12
        val FTYP = "ftyp".toByteArray(Charsets.US_ASCII)
        val HEIC_BRAND = "heic".toByteArray(Charsets.US_ASCII)
        val HEIF_BRAND = "heif".toByteArray(Charsets.US_ASCII)
    }
}
