package com.sysatra.feature.timeline.place

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore

import com.sysatra.feature.shared.PlaceRecognitionJpegEncoder
import com.sysatra.feature.shared.ShareImageExporter
import com.sysatra.feature.timeline.TimelinePhoto

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the image a place-recognition run sends for one photo.
 *  - Still: its original bytes read through [ShareImageExporter] by the photo id, re-encoded by
 *    [PlaceRecognitionJpegEncoder].
 *  - Video: a frame grabbed locally via [MediaMetadataRetriever].
 *
 * A missing original is signalled by [encode] returning null; hidden and remote-preview rows yield
 * null too.
 */
@Singleton
class PlaceRecognitionImageLoader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val shareImageExporter: ShareImageExporter,
) {
    suspend fun encode(photo: TimelinePhoto): PlaceRecognitionJpegEncoder.Encoded? = withContext(Dispatchers.IO) {
        // Hidden and remote-preview rows return before any bytes are read or frames grabbed.
        if (photo.isRemoteSharePreview || photo.effectiveIsHidden) return@withContext null
        if (photo.isVideo) {
            val frame = videoFrame(photo) ?: return@withContext null
            return@withContext PlaceRecognitionJpegEncoder.encodeFrame(frame)
        }
        val originalBytes = shareImageExporter.readOriginalImageBytes(photo.id.toString())
        when (PlaceRecognitionImageChoice.choose(isVideo = false, originalBytes = originalBytes)) {
            // The !! holds because StillOriginal is chosen only for non-null, non-empty bytes.
            PlaceRecognitionImageChoice.Kind.StillOriginal -> PlaceRecognitionJpegEncoder.encodeStill(originalBytes!!)
            // VideoFrame cannot come back here since isVideo is false. It is listed only to keep
            // the when exhaustive.
            PlaceRecognitionImageChoice.Kind.VideoFrame,
            PlaceRecognitionImageChoice.Kind.Unavailable -> null
        }
    }

    /** Grabs a frame from the photo's own uri, then from the MediaStore video row. */
    private fun videoFrame(photo: TimelinePhoto): Bitmap? {
        val sources = buildList {
            // A uri that fails to parse or parses to Uri.EMPTY is skipped.
            runCatching { Uri.parse(photo.uri) }.getOrNull()?.takeIf { it != Uri.EMPTY }?.let(::add)
            // An id of zero or less has no MediaStore row to try.
            if (photo.id > 0) add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, photo.id))
        }.distinct()
        for (source in sources) {
            val retriever = MediaMetadataRetriever()
            // A failing setDataSource or grab is caught, and the loop moves on to the next source.
            val frame = runCatching {
                retriever.setDataSource(context, source)
                retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }.getOrNull()
            // Release runs on every source whether or not the grab worked, and a failing release
            // is ignored.
            runCatching { retriever.release() }
            if (frame != null) return frame
        }
        return null
    }
}
