/*
 * Decodes images for classification at reduced size in two passes: one reads only the bounds, the
 * other decodes with a power-of-two sample so the longest edge, divided by it, fits the limit.
 * Thumbnails use a 768 edge and the 16-bit RGB_565 config, while face input uses ARGB_8888 at a
 * caller-chosen edge.
 */
package com.sysatra.feature.timeline.classifier

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

object ClassificationBitmapLoader {
    private const val CLIP_MAX_EDGE = 768
    const val CLIP_THUMB_EDGE = 512

    fun decodeThumbnail(bytes: ByteArray): Bitmap? =
        decode(bytes, CLIP_MAX_EDGE, Bitmap.Config.RGB_565)

    fun decodeForFace(bytes: ByteArray, maxEdge: Int): Bitmap? =
        decode(bytes, maxEdge, Bitmap.Config.ARGB_8888)

    fun decodeUri(
        resolver: ContentResolver,
        uri: Uri,
        maxEdge: Int,
        config: Bitmap.Config,
    ): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds pass returns no pixels; a null stream or an unreadable image leaves
        // non-positive sizes, which the next check turns into null.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options =
            BitmapFactory.Options().apply {
                inSampleSize = computeInSampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
                inPreferredConfig = config
            }
        // A fresh stream is opened because the bounds pass consumed the first one.
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    fun decode(
        bytes: ByteArray,
        maxEdge: Int,
        config: Bitmap.Config,
    ): Bitmap? {
        val bounds =
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val sample = computeInSampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
        val options =
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = config
            }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    fun computeInSampleSize(
        width: Int,
        height: Int,
        maxEdge: Int,
    ): Int {
        var sample = 1
        val largest = maxOf(width, height)
        // Doubles the sample until the integer-divided longest edge fits: 4000 by 3000 with
        // maxEdge 768 goes 4000, 2000, 1000, 500 and returns 8.
        while (largest / sample > maxEdge) {
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }
}
