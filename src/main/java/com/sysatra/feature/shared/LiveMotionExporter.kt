/*
 * Turns a stored local asset's Motion Photo into a standalone MP4 for upload. It looks the asset
 * up in the database, reads its bytes through the content resolver, extracts the embedded video
 * with MotionPhotoExtractor, and stamps a content identifier with LivePhotoQuickTimeMetadata. All
 * of this runs on Dispatchers.IO. probeTracks only logs a track summary of the chosen bytes and
 * never changes what is returned. A successful extraction also flags the asset as a live photo in
 * the database.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.common.MotionPhotoHints
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class LiveMotionExporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
) {
    /**
     * Returns a standalone .mp4 lifted from the local asset's Motion Photo, stamped with a
     * QuickTime content identifier, or null when the asset is missing, hidden, not a motion
     * photo, or its media cannot be read or extracted.
     *
     * The extracted video is stamped in place first; only when that fails does it fall back to
     * remux, display-matrix copy and a second stamp.
     */
    suspend fun exportPairedVideo(localAssetId: String, stripAudio: Boolean = true): ByteArray? =
        withContext(Dispatchers.IO) {
            // The id arrives as a string, so a non-numeric value such as "abc" yields null instead
            // of throwing.
            val id = localAssetId.toLongOrNull() ?: return@withContext null
            val asset = database.localAssetDao().getById(id) ?: return@withContext null
            if (asset.userHiddenAtMillis != null) return@withContext null
            // An asset not yet flagged as a live photo still passes when MotionPhotoHints matches
            // its URI or name; extraction below then decides.
            if (!asset.isLivePhoto && !MotionPhotoHints.fromUriOrDisplayName(asset.uri)) {
                return@withContext null
            }
            val uri = runCatching { Uri.parse(asset.uri) }.getOrNull() ?: return@withContext null
            // The whole file is read into memory. A null stream and a thrown error both end in
            // null, but only thrown errors are logged.
            val raw = runCatching {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.onFailure { error ->
                Log.w(TAG, "exportPairedVideo missing media localId=$localAssetId uri=$uri", error)
            }
                .getOrNull() ?: return@withContext null
            val extracted = MotionPhotoExtractor.extractMp4(raw) ?: return@withContext null
            // The flag is persisted only after extraction succeeds, so later calls pass the check
            // above without needing the hint.
            if (!asset.isLivePhoto) {
                database.localAssetDao().markLivePhoto(id)
            }
            // A non-blank server fingerprint is reused, so repeated exports of one asset carry the
            // same identifier. A blank or null fingerprint gets a fresh random UUID on each call.
            val identifier = asset.serverFingerprintId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()

            // 1) Original shape — in-place stamp of the extracted bytes.
            LivePhotoQuickTimeMetadata.stampContentIdentifier(extracted, identifier, stripAudio)?.let { stamped ->
                if (LivePhotoQuickTimeMetadata.hasContentIdentifier(stamped) &&
                    LivePhotoQuickTimeMetadata.hasStillImageTimeTrack(stamped)
                ) {
                    // Reached only when the stamped bytes show both an identifier and a
                    // still-image-time track. A null stamp, or one missing either check, falls
                    // through to the remux path.
                    Log.i(
                        TAG,
                        "stamped original identifier=$identifier in=${extracted.size} out=${stamped.size} hasMebx=true stripAudio=$stripAudio rot=${LivePhotoQuickTimeMetadata.videoDisplayRotationDegrees(stamped)} major=${LivePhotoQuickTimeMetadata.majorBrand(stamped)}",
                    )
                    probeTracks(stamped, "stamped-original")
                    return@withContext stamped
                }
            }

            // 2) Fallback: remux, copy the display matrix and stamp again.
            val remuxed = LiveMotionRemuxer.remux(context, extracted)
            // When remux returns null, the raw extract becomes the base, so this path still has
            // bytes to deliver.
            val deliverBase = remuxed ?: extracted
            if (remuxed == null) {
                Log.w(TAG, "remux skipped, stamp raw extract bytes=${extracted.size}")
            } else {
                Log.i(TAG, "remux ok in=${extracted.size} out=${remuxed.size}")
            }
            // The matrix source is always the extracted bytes, and the target is deliverBase,
            // which may be the remuxed bytes.
            val withMatrix =
                LivePhotoQuickTimeMetadata.copyVideoDisplayMatrix(extracted, deliverBase)
            val stamped = LivePhotoQuickTimeMetadata.stampContentIdentifier(withMatrix, identifier, stripAudio)
            // A failed second stamp returns deliverBase rather than null, dropping the matrix copy
            // as well as the identifier.
            if (stamped == null) {
                Log.w(TAG, "stamp failed, uploading remux/raw bytes=${deliverBase.size} id=$identifier")
                probeTracks(deliverBase, "raw")
                return@withContext deliverBase
            }
            // Unlike the first path, this result is returned whether or not the identifier and
            // still-image-time checks pass; they are only logged.
            Log.i(
                TAG,
                "stamped identifier=$identifier in=${extracted.size} remux=${remuxed?.size ?: -1} out=${stamped.size} hasId=${LivePhotoQuickTimeMetadata.hasContentIdentifier(stamped)} hasMebx=${LivePhotoQuickTimeMetadata.hasStillImageTimeTrack(stamped)} rotIn=${LivePhotoQuickTimeMetadata.videoDisplayRotationDegrees(extracted)} rotOut=${LivePhotoQuickTimeMetadata.videoDisplayRotationDegrees(stamped)} major=${LivePhotoQuickTimeMetadata.majorBrand(stamped)}",
            )
            probeTracks(stamped, "stamped")
            stamped
        }

    /**
     * Writes the bytes to a temp file in cacheDir because the extractor is given a file path. It
     * then logs MIME, size and duration for each track. Any exception is only logged, so probing
     * never affects the export.
     */
    private fun probeTracks(bytes: ByteArray, label: String) {
        val probe = File.createTempFile("lm-probe-", ".mp4", context.cacheDir)
        try {
            probe.writeBytes(bytes)
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(probe.absolutePath)
                val summary = (0 until extractor.trackCount).map { i ->
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: "?"
                    // Missing keys log as -1 for duration and 0 for width or height, so a track
                    // without size keys shows as 0x0.
                    val dur = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        format.getLong(MediaFormat.KEY_DURATION)
                    } else {
                        -1L
                    }
                    val w = if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                        format.getInteger(MediaFormat.KEY_WIDTH)
                    } else {
                        0
                    }
                    val h = if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        format.getInteger(MediaFormat.KEY_HEIGHT)
                    } else {
                        0
                    }
                    "$mime ${w}x$h durUs=$dur"
                }
                Log.i(TAG, "probe $label tracks=${extractor.trackCount} ${summary.joinToString("; ")}")
            } finally {
                // The inner finally releases the extractor even when setDataSource or a format
                // read throws.
                extractor.release()
            }
        } catch (error: Exception) {
            Log.w(TAG, "probe $label failed", error)
        } finally {
            // The temp file is deleted on every path, including failed probes.
            probe.delete()
        }
    }

    private companion object {
        const val TAG = "livemotion"
    }
}
