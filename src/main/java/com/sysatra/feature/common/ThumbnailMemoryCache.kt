/*
 * Holds decoded thumbnails in an LruCache whose capacity is counted in kilobytes and chosen once
 * from the maximum heap size: 16 MB, 32 MB from 4000 MB of heap, or 48 MB from 6000 MB.
 */
package com.sysatra.feature.common

import android.graphics.Bitmap
import android.util.LruCache

/** In-memory decoded bitmap LRU for on-screen grid thumbnails. */
object ThumbnailMemoryCache {
    private fun maxKb(): Int {
        val maxHeapMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L)
        return when {
            maxHeapMb >= 6000L -> 48 * 1024
            maxHeapMb >= 4000L -> 32 * 1024
            else -> 16 * 1024
        }
    }

    private val cache =
        object : LruCache<String, Bitmap>(maxKb()) {
            override fun sizeOf(
                key: String,
                value: Bitmap,
            ): Int {
                // A 256×256 ARGB_8888 bitmap weighs 262,144 bytes, so it counts as 256.
                return value.byteCount / 1024
            }
        }

    fun get(cacheKey: String): Bitmap? {
        return cache.get(cacheKey)
    }

    fun put(
        cacheKey: String,
        bitmap: Bitmap,
    ) {
        cache.put(cacheKey, bitmap)
    }
}
