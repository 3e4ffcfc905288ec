package com.sysatra.feature.shared

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream

/** 靜態照片的 EXIF 顯示方向，以及 JPEG 幀頭裡的寬高。 */
object ImageDisplayOrientation {

    /** Clockwise degrees the EXIF orientation asks for; 0 when there is none or it can't be read. */
    fun rotationDegrees(bytes: ByteArray): Int = exif(bytes)?.rotationDegrees ?: 0

    /** True when the EXIF orientation rotates or mirrors the stored pixels. */
    fun needsBake(bytes: ByteArray): Boolean {
        val exif = exif(bytes) ?: return false
        return exif.rotationDegrees != 0 || exif.isFlipped
    }

    /**
     * Returns [bitmap] turned the way the EXIF orientation of [bytes] says it is shown. The input
     * bitmap is recycled when a new one is made.
     */
    fun applyToBitmap(bitmap: Bitmap, bytes: ByteArray): Bitmap {
        val exif = exif(bytes) ?: return bitmap
        val degrees = exif.rotationDegrees
        if (degrees == 0 && !exif.isFlipped) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        if (exif.isFlipped) matrix.postScale(-1f, 1f)
        val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (oriented !== bitmap) bitmap.recycle()
        return oriented
    }

    /** Width and height from the first SOF segment of a JPEG, or null when none is found. */
    fun jpegSofSize(bytes: ByteArray): Pair<Int, Int>? {
        if (!MotionPhotoExtractor.isJpeg(bytes)) return null
        var i = 2
        while (i + 9 < bytes.size) {
            if (bytes[i] != 0xFF.toByte()) return null
            val marker = bytes[i + 1].toInt() and 0xFF
            if (marker == 0xFF) {
                i++
                continue
            }
            if (marker == 0xD8 || marker in 0xD0..0xD7 || marker == 0x01) {
                i += 2
                continue
            }
            if (marker == 0xD9 || marker == 0xDA) return null
            val length = u16(bytes, i + 2)
            // SOF0..SOF15, less DHT (C4), JPG (C8) and DAC (CC).
            if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return u16(bytes, i + 7) to u16(bytes, i + 5)
            }
            if (length < 2) return null
            i += 2 + length
        }
        return null
    }

    private fun u16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    private fun exif(bytes: ByteArray): ExifInterface? =
        runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull()
}
