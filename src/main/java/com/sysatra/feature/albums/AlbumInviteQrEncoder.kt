/*
 * Renders text as a square black-on-white QR bitmap of size pixels per side, returning null if
 * encoding or bitmap creation throws.
 */
package com.sysatra.feature.albums

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

internal object AlbumInviteQrEncoder {
    fun encode(text: String, size: Int): Bitmap? =
        runCatching {
            // Uses medium error correction, and a zero margin removes the quiet zone so the code
            // fills the bitmap edge to edge.
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 0,
            )
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
                for (x in 0 until size) {
                    for (y in 0 until size) {
                        // Pixels are written one at a time; size 512 gives 262,144 setPixel calls.
                        bitmap.setPixel(
                            x,
                            y,
                            if (matrix[x, y]) Color.BLACK else Color.WHITE,
                        )
                    }
                }
            }
        }.getOrNull()
}
