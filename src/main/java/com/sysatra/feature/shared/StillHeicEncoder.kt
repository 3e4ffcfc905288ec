/*
 * Converts a still image into HEIC bytes, returning null on any failure instead of throwing. A
 * JPEG is first cut down to its still part, then decoded, turned to its display orientation and
 * written by HeifWriter into a temporary file. The file is read back, checked, and given the
 * capture metadata from the still plus the optional `capture`. The finally block always closes the
 * writer, deletes the file and recycles the bitmap, whether the call succeeds or fails.
 */
package com.sysatra.feature.shared

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.heifwriter.HeifWriter
import com.sysatra.feature.common.OriginalCaptureMetadata
import java.io.File

/** 將靜態照片主圖轉為 HEIC。 */
object StillHeicEncoder {

    private const val TAG = "StillHeic"

    private const val QUALITY = 90
    private const val MIN_HEIC_BYTES = 32
    private const val HEIC_STOP_TIMEOUT_MS = 10_000L

    fun toHeic(bytes: ByteArray, capture: OriginalCaptureMetadata? = null): ByteArray? {
        // HeifWriter needs Android P or later, so older devices get null here.
        if (bytes.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        val still = if (MotionPhotoExtractor.isJpeg(bytes)) {
            MotionPhotoExtractor.stillImageBytes(bytes)
        } else {
            bytes
        }
        // If the stripped still fails to decode, decoding is retried on the full input before
        // giving up.
        val decoded = decode(still) ?: decode(bytes) ?: return null
        // Orientation is read from `still`, and the writer below is sized from the oriented
        // bitmap's width and height.
        val oriented = ImageDisplayOrientation.applyToBitmap(decoded, still)
        // HeifWriter writes to a file path, so a temporary file holds the output until it is read
        // back.
        val file = File.createTempFile("still-heic-", ".heic")
        var heif: HeifWriter? = null
        try {
            heif = HeifWriter.Builder(
                file.absolutePath,
                oriented.width,
                oriented.height,
                HeifWriter.INPUT_MODE_BITMAP,
            )
                .setQuality(QUALITY)
                .setGridEnabled(false)
                .build()
            // The calls must run in this order: start, add the one bitmap, then stop, which waits
            // up to 10 seconds for encoding to finish.
            heif.start()
            heif.addBitmap(oriented)
            heif.stop(HEIC_STOP_TIMEOUT_MS)

            val heic = file.readBytes()
            // Output that does not look like HEIC, or is under 32 bytes, counts as a failed
            // encode.
            if (!MotionPhotoExtractor.isHeic(heic) || heic.size < MIN_HEIC_BYTES) return null
            val withExif = OriginalCaptureMetadata.copyingCaptureFrom(still, heic)
            val merged = OriginalCaptureMetadata.fromImageBytes(still).merging(capture)
            // If the metadata cannot be written into the image, the whole conversion returns null.
            val withCapture = merged.ensureInImageBytes(withExif) ?: return null
            Log.i(
                TAG,
                "toHeic in=${bytes.size} out=${withCapture.size} " +
                    "${oriented.width}x${oriented.height} rot=${ImageDisplayOrientation.rotationDegrees(still)}",
            )
            return withCapture
        } catch (e: Exception) {
            Log.w(TAG, "toHeic failed in=${bytes.size}", e)
            return null
        } finally {
            // A failure in close is swallowed so it cannot replace the result or the caught
            // exception.
            runCatching { heif?.close() }
            file.delete()
            if (!oriented.isRecycled) oriented.recycle()
        }
    }

    private fun decode(bytes: ByteArray): Bitmap? {
        // Inputs under 4 bytes are rejected before BitmapFactory is called, and decode exceptions
        // become null.
        if (bytes.size < 4) return null
        return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
    }
}
