/*
 * Re-encodes a JPEG or another decodable image as a plain JPEG. It cuts the input down to the
 * still part, decodes it, applies display orientation and compresses the bitmap. It then makes
 * sure a JFIF APP0 segment follows SOI and reattaches capture metadata. Null covers decode,
 * compress and metadata failures. Exceptions are not caught here, so any thrown by compress or the
 * metadata calls reach the caller.
 */
package com.sysatra.feature.shared

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.sysatra.feature.common.OriginalCaptureMetadata
import java.io.ByteArrayOutputStream

/** 將相機 JPEG（含 Ultra HDR）轉為一般 SDR JPEG。 */
object StillJpegEncoder {

    private const val TAG = "StillJpeg"

    private const val DEFAULT_QUALITY = 92
    private const val MIN_JPEG_BYTES = 4

    /**
     * 將主影像寫為標準 SDR baseline JPEG（略過 Android HDR gain map 子圖）。
     */
    fun toBaselineJpeg(
        bytes: ByteArray,
        quality: Int = DEFAULT_QUALITY,
        capture: OriginalCaptureMetadata? = null,
    ): ByteArray? {
        if (bytes.isEmpty()) return null
        val still = if (MotionPhotoExtractor.isJpeg(bytes)) {
            MotionPhotoExtractor.stillImageBytes(bytes)
        } else {
            bytes
        }
        // Decoding the stripped still comes first, and the full input is the fallback.
        val decoded = decode(still) ?: decode(bytes) ?: return null
        val oriented = ImageDisplayOrientation.applyToBitmap(decoded, still)
        return try {
            val out = ByteArrayOutputStream()
            // Quality is clamped, so 0 becomes 1 and 150 becomes 100, and a false result from
            // compress yields null.
            if (!oriented.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), out)) {
                // Returning from inside try still runs the finally block, so the bitmap is
                // recycled.
                return null
            }
            // The compressor's output gets a JFIF APP0 segment if it lacks one, before validation.
            val jpeg = ensureJfifApp0(out.toByteArray())
            if (!MotionPhotoExtractor.isJpeg(jpeg) || jpeg.size < MIN_JPEG_BYTES) {
                return null
            }
            // EXIF from the source still is copied first, then the merged metadata with `capture`
            // is ensured on top of it.
            val withExif = OriginalCaptureMetadata.copyingCaptureFrom(still, jpeg)
            val merged = OriginalCaptureMetadata.fromImageBytes(still).merging(capture)
            val withCapture = merged.ensureInImageBytes(withExif) ?: return null
            Log.i(
                TAG,
                "toBaselineJpeg in=${bytes.size} out=${withCapture.size} " +
                    "${oriented.width}x${oriented.height} rot=${ImageDisplayOrientation.rotationDegrees(still)}",
            )
            withCapture
        } finally {
            // The oriented bitmap is recycled on every exit, including the early returns.
            if (!oriented.isRecycled) oriented.recycle()
        }
    }

    /**
     * 若 JPEG 的 SOI 之後不是 JFIF APP0，則在 SOI 後插入一段標準 JFIF APP0。
     */
    internal fun ensureJfifApp0(jpeg: ByteArray): ByteArray {
        // Arrays under 4 bytes, or ones not starting with the SOI marker, are returned unchanged.
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return jpeg
        // If APP0 already sits right after SOI, nothing is inserted.
        if (jpeg[2] == 0xFF.toByte() && jpeg[3] == 0xE0.toByte()) return jpeg
        val app0 = byteArrayOf(
            0xFF.toByte(), 0xE0.toByte(),
            0x00, 0x10,
            'J'.code.toByte(), 'F'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 0x00,
            0x01, 0x01,
            0x00,
            0x00, 0x01, 0x00, 0x01,
            0x00, 0x00,
        )
        // The result is SOI, then the 18-byte segment, then the rest from offset 2, so a 100-byte
        // input becomes 118 bytes.
        return jpeg.copyOfRange(0, 2) + app0 + jpeg.copyOfRange(2, jpeg.size)
    }

    private fun decode(bytes: ByteArray): Bitmap? {
        // Below the 4-byte minimum nothing is decoded, and decode exceptions become null.
        if (bytes.size < MIN_JPEG_BYTES) return null
        return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
    }
}
