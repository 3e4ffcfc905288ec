/*
 * Turns a stored image into a JPEG of at most 280,000 bytes and packages it with its size, SHA-256
 * hex digest and unwrapped Base64 text. The suspend entry point loads the bitmap on the IO
 * dispatcher, runs the Bitmap overload's size search, and recycles the source afterwards, while
 * the search recycles only the scaled copies it made.
 */
package com.sysatra.feature.socialpublish.service

import android.graphics.Bitmap
import android.util.Base64
import com.sysatra.feature.shared.ShareImageExporter
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.floor
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class CloudVisionImageEncoder @Inject constructor(
    private val shareImageExporter: ShareImageExporter
) {
    data class EncodedImage(
        val jpeg: ByteArray,
        val byteCount: Int,
        val imageSHA256: String,
        val base64JPEG: String
    )

    suspend fun encodeJPEG(localAssetId: String): EncodedImage? = withContext(Dispatchers.IO) {
        val source = shareImageExporter.loadBitmap(localAssetId) ?: return@withContext null
        try {
            val jpeg = encodeJPEG(source) ?: return@withContext null
            EncodedImage(
                jpeg = jpeg,
                byteCount = jpeg.size,
                imageSHA256 = sha256Hex(jpeg),
                base64JPEG = Base64.encodeToString(jpeg, Base64.NO_WRAP)
            )
        } finally {
            // The recycle sits in finally so the source is released on every exit, including early
            // null returns.
            source.recycle()
        }
    }

    // Lowers JPEG quality first, then shrinks the long edge, until the result fits the byte budget.
    fun encodeJPEG(source: Bitmap): ByteArray? {
        var edge = 1024f
        // Quality is not reset for each size. It steps 72, 67, 62, 57, 52, 47 and then stays at 47
        // for every smaller edge.
        var quality = 72
        // Edges tried are 1024, then 0.85 times the last: about 870, 740, 629, 534, 454, 386, 328
        // and 279. The next value, about 237, ends the loop with null.
        while (edge >= 256f) {
            val working = downscale(source, edge)
            var jpeg = compressJpeg(working, quality)
                ?: run {
                    // Only a scaled copy is recycled, because downscale may hand back the caller's
                    // source itself.
                    if (working !== source) working.recycle()
                    return null
                }
            while (jpeg.size > 280_000 && quality > 50) {
                quality -= 5
                // If a re-compress fails, the last oversized bytes are kept and a smaller edge is
                // tried.
                jpeg = compressJpeg(working, quality) ?: break
            }
            if (working !== source) working.recycle()
            if (jpeg.size <= 280_000) return jpeg
            edge = (edge * 0.85).toFloat()
        }
        return null
    }

    private fun compressJpeg(bitmap: Bitmap, quality: Int): ByteArray? =
        ByteArrayOutputStream().use { output ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) return null
            output.toByteArray()
        }

    private fun downscale(bitmap: Bitmap, longEdgeMax: Float): Bitmap {
        if (bitmap.width <= 0 || bitmap.height <= 0) return bitmap
        val longEdge = max(bitmap.width, bitmap.height).toFloat()
        if (longEdge <= longEdgeMax) return bitmap
        val scale = longEdgeMax / longEdge
        // For example, 4000 by 3000 at edge 1024 gives scale 0.256, so the result is 1024 by 768.
        val nextWidth = floor(bitmap.width * scale).toInt().coerceAtLeast(1)
        val nextHeight = floor(bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, nextWidth, nextHeight, true)
    }

    companion object {
        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
        }
    }
}
