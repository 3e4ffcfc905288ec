/*
 * Turns a string into a square black-on-white QR bitmap. ZXing's QRCodeWriter produces a
 * size-by-size bit matrix, and each cell is copied into an ARGB_8888 bitmap one pixel at a time.
 */
package com.sysatra.feature.profile.invite

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Encodes [text] into a square QR-code bitmap. Returns null on encoder failure.
 */
object QrCodeEncoder {
    fun encode(
        text: String,
        size: Int,
    ): Bitmap? =
        runCatching {
            // Uses medium error correction and a zero quiet-zone margin, so the code modules fill
            // the whole bitmap.
            val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 0)
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    // Set bits become black and unset bits white. Any throwable from encoding or
                    // allocation is caught by runCatching and turned into null.
                    bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        }.getOrNull()
}
