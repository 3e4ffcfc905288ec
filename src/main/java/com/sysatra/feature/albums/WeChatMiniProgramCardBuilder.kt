/*
 * Builds WeChat mini program page paths and JPEG thumbnail bytes for share cards. The token paths
 * put the token into the query unchanged. hdImageData caps the image's long edge through resized,
 * tries each JPEG quality in qualitySteps through encodeWithin, and shrinks the edge when no
 * quality fits the byte limit. It recycles each scaled copy it makes, but never the caller's
 * bitmap.
 */
package com.sysatra.feature.albums

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object WeChatMiniProgramCardBuilder {

    const val PAGE_PATH = "pages/album/index"

    const val HD_IMAGE_MAX_DIMENSION = 256

    /**
     * 128 × 1024 = 131072 bytes.
     */
    const val HD_IMAGE_MAX_BYTES = 128 * 1024

    private val qualitySteps = floatArrayOf(0.80f, 0.60f, 0.40f, 0.20f)

    fun cardPath(token: String): String {
        return "$PAGE_PATH?token=$token"
    }

    fun mpShareCardPath(token: String): String {
        return "$PAGE_PATH?mp_share=$token"
    }

    /**
     * Only this path trims the id of surrounding whitespace.
     */
    fun wishlistCardPath(wishlistId: String): String {
        return "pages/wishlist/index?id=${wishlistId.trim()}"
    }

    /**
     * Encodes the bitmap as JPEG within [maxBytes], shrinking its long edge by a quarter
     * (but not below 256) until one of the quality steps fits.
     */
    fun hdImageData(
        bitmap: Bitmap,
        maxBytes: Int = HD_IMAGE_MAX_BYTES,
        maxDimension: Int = HD_IMAGE_MAX_DIMENSION,
    ): ByteArray? {
        // Keeps the edge positive so the scale in resized stays above zero.
        var edge = maxDimension.coerceAtLeast(1)

        while (true) {
            val candidate = resized(bitmap, edge) ?: return null
            val bytes = encodeWithin(candidate, maxBytes)
            // resized returns the caller's own bitmap when it is already small enough, and that
            // bitmap must not be recycled. Only a scaled copy is freed, once its bytes are copied
            // out.
            if (candidate !== bitmap) {
                candidate.recycle()
            }
            if (bytes != null) return bytes
            // With the default maxDimension of 256, only one size is tried. A smaller
            // maxDimension, such as 100, also stops here, because the next step would grow the
            // edge up to 256.
            if (edge <= 256) return null
            // Starting from 1024, the edges tried are 1024, 768, 576, 432, 324 and then 256,
            // because 243 is raised to the floor.
            val next = (edge * 3 / 4).coerceAtLeast(256)
            if (next == edge) return null
            edge = next
        }
    }

    /**
     * Returns the first and highest quality that fits, so 0.80 maps to 80. A failed compress moves
     * on to the next step, and null means no step fit.
     */
    private fun encodeWithin(bitmap: Bitmap, maxBytes: Int): ByteArray? {
        var bestFit: ByteArray? = null
        for (q in qualitySteps) {
            val out = ByteArrayOutputStream()
            val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, (q * 100).toInt(), out)
            if (!ok) continue
            if (out.size() <= maxBytes) {
                bestFit = out.toByteArray()
                break
            }
        }
        return bestFit
    }

    private fun resized(bitmap: Bitmap, longEdgeMax: Int): Bitmap? {
        val width = bitmap.width
        val height = bitmap.height
        // A zero-sized bitmap yields null, which makes hdImageData return null.
        if (width <= 0 || height <= 0) return null
        val longEdge = maxOf(width, height)
        if (longEdge <= longEdgeMax) return bitmap
        val scale = longEdgeMax.toFloat() / longEdge.toFloat()
        // For example, 1000×500 with a limit of 256 scales by 0.256 to 256×128. A very thin side
        // that would round to 0 is kept at 1.
        val scaledWidth = (width * scale).toInt().coerceAtLeast(1)
        val scaledHeight = (height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    }
}
