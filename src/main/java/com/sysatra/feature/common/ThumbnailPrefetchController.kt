/*
 * Turns the visible part of a thumbnail grid into a window of items to decode ahead of time, sized
 * by scroll speed and widened on the side the list moves towards. Each window update runs on an IO
 * coroutine that swaps the tracked key set under a mutex and decodes only keys that are new to the
 * window and absent from the memory cache. At most four decodes run at once, and each success
 * fills the memory cache and the disk cache under the same key given to Coil's caches.
 */
package com.sysatra.feature.common

import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.size.Size
import coil3.toBitmap
import java.io.File
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * The cell id serves as both id and mediaId, so the cache key is built from the id rather than the
 * uri.
 */
internal fun PhotoGridCellData.toThumbnailPrefetchItem(): ThumbnailPrefetchItem =
    ThumbnailPrefetchItem(
        id = this.id,
        mediaId = this.id,
        uri = this.uri,
        isVideo = this.isVideo,
        shareCrypto = this.shareCrypto,
        shareStableCacheKey = this.shareStableCacheKey,
    )

/**
 * Works in item indices; with minVisible 30, maxVisible 44, 3 columns, 5 buffer rows and a
 * positive scrollDelta, the range is 15..65 when the list has more than 65 items.
 */
internal fun prefetchIndexRange(
    minVisible: Int,
    maxVisible: Int,
    itemCount: Int,
    columns: Int,
    bufferRows: Int,
    scrollDelta: Int,
): PrefetchIndexRange {
    if (itemCount <= 0) return PrefetchIndexRange(0, -1)
    val bufferItems = bufferRows * columns
    // Two extra rows are added on the edge the list is scrolling towards.
    val forwardBuffer = if (scrollDelta > 0) bufferItems + (columns * 2) else bufferItems
    val leadRows = if (scrollDelta < 0) bufferItems + (columns * 2) else bufferItems
    val first = (minVisible - leadRows).coerceAtLeast(0)
    val last = (maxVisible + forwardBuffer).coerceAtMost(itemCount - 1)
    return PrefetchIndexRange(first, last)
}

/** Higher scroll velocity yields more buffer rows. */
internal fun bufferRowCountForScrollVelocity(scrollVelocityIndicesPerSecond: Float): Int =
    when {
        // A velocity of 12 or more gives 12 rows, 3 or less gives 3, and anything between gives 5.
        scrollVelocityIndicesPerSecond >= ThumbnailPrefetchVelocityPolicy.flingThresholdIndicesPerSecond ->
            ThumbnailPrefetchVelocityPolicy.fastScrollBufferRows
        scrollVelocityIndicesPerSecond <= ThumbnailPrefetchVelocityPolicy.slowThresholdIndicesPerSecond ->
            ThumbnailPrefetchVelocityPolicy.slowScrollBufferRows
        else -> ThumbnailPrefetchVelocityPolicy.defaultBufferRows
    }

object ThumbnailPrefetchController {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val decodeSemaphore = Semaphore(4)
    private var prefetchingKeys: Set<String> = emptySet()

    fun updateWindow(
        context: Context,
        items: List<ThumbnailPrefetchItem>,
        visibleIndices: Set<Int>,
        cellSizePx: Int,
        columns: Int = 3,
        contentMode: PhotoThumbnailContentMode = PhotoThumbnailContentMode.Fill,
        owner: String = "default",
        scrollVelocityIndicesPerSecond: Float = 0f,
        scrollDelta: Int = 0
    ) {
        // Only the minimum and maximum visible indices are used, so gaps in the set do not shrink
        // the range.
        if (items.isEmpty() || visibleIndices.isEmpty()) return
        val first = visibleIndices.minOrNull() ?: return
        val last = visibleIndices.maxOrNull() ?: return
        val range = prefetchIndexRange(
            first,
            last,
            items.size,
            columns,
            bufferRowCountForScrollVelocity(scrollVelocityIndicesPerSecond),
            scrollDelta
        )
        if (range.endInclusive < range.start) return
        // At most 96 items from the start of the range are passed on, so a wide fling buffer is
        // cut at its higher-index end.
        updatePrefetchItems(context, items.subList(range.start, range.endInclusive + 1).take(96), cellSizePx, contentMode, owner)
    }

    fun warmupHead(
        context: Context,
        items: List<ThumbnailPrefetchItem>,
        cellSizePx: Int,
        contentMode: PhotoThumbnailContentMode = PhotoThumbnailContentMode.Fill,
        owner: String = "grid-warmup"
    ) {
        if (items.isEmpty()) return
        // Warming up decodes only the first 24 items.
        updatePrefetchItems(context, items.take(24), cellSizePx, contentMode, owner)
    }

    /**
     * Only the "default" owner resets the tracked keys, so the next window treats every key as new
     * again; other owners leave the set unchanged.
     */
    fun clear(owner: String = "default") {
        scope.launch {
            mutex.withLock {
                if (owner == "default") {
                    prefetchingKeys = emptySet()
                }
            }
        }
    }

    private fun updatePrefetchItems(
        context: Context,
        items: List<ThumbnailPrefetchItem>,
        cellSizePx: Int,
        contentMode: PhotoThumbnailContentMode,
        owner: String
    ) {
        if (items.isEmpty()) return

        scope.launch {
            val desiredKeys = items.map { item ->
                item.cacheKey(cellSizePx, contentMode)
            }.toSet()
            // Only keys not already being prefetched are started; the tracked set becomes the new window.
            val newKeys = mutex.withLock {
                val newly = desiredKeys - prefetchingKeys
                // The set is replaced, not merged, so keys that left the window are started again
                // if they return.
                prefetchingKeys = desiredKeys
                newly
            }
            if (newKeys.isEmpty()) return@launch

            val loader = SingletonImageLoader.get(context)
            coroutineScope {
                items.map { item ->
                    val key = item.cacheKey(cellSizePx, contentMode)
                    // Items outside the new keys or already in memory are skipped, and awaitAll
                    // waits for the remaining decodes before the launch ends.
                    if (key !in newKeys || ThumbnailMemoryCache.get(key) != null) {
                        return@map null
                    }
                    async {
                        decodeSemaphore.withPermit {
                            decodePrefetchItem(context, loader, item, key, cellSizePx)
                        }
                    }
                }.filterNotNull().awaitAll()
            }
        }
    }

    private suspend fun decodePrefetchItem(
        context: Context,
        loader: ImageLoader,
        item: ThumbnailPrefetchItem,
        key: String,
        cellSizePx: Int
    ) {
        // Checked again because another decode may have filled this key while this one waited for
        // a permit.
        if (ThumbnailMemoryCache.get(key) != null) return
        // A bitmap from MediaStoreThumbnailLoader is used first and skips Coil entirely.
        MediaStoreThumbnailLoader.load(context, item.uri, cellSizePx)?.let { bitmap ->
            ThumbnailMemoryCache.put(key, bitmap)
            ThumbnailDiskCache.store(bitmap, key)
            return
        }
        // Encrypted share items served over http or https are resolved to a plain file first; if
        // that fails, nothing is cached.
        val resolvedUri = if (
            item.shareCrypto != null &&
            (item.uri.startsWith("http://") || item.uri.startsWith("https://"))
        ) {
            val stableKey = item.shareStableCacheKey
                ?: ShareRemoteImageLoader.thumbCacheKey(null, item.uri)
            ShareRemoteImageLoader.resolvePlainFileUri(context, item.uri, item.shareCrypto, stableKey)
                ?: return
        } else {
            item.uri
        }

        // Values starting with "/" are treated as file paths and passed to Coil as a File.
        val model: Any = if (resolvedUri.startsWith("/")) File(resolvedUri) else resolvedUri
        val request = SysaTraCoil.configureRequest(
            ImageRequest.Builder(context)
                .data(model)
                .size(Size(cellSizePx, cellSizePx))
                .memoryCacheKey(key)
                .diskCacheKey(key),
            resolvedUri,
            item.isVideo
        ).build()
        // Exceptions and non-success results both end the decode without caching anything.
        val bitmap = runCatching {
            (loader.execute(request) as? SuccessResult)?.image?.toBitmap()
        }.getOrNull() ?: return
        ThumbnailMemoryCache.put(key, bitmap)
        ThumbnailDiskCache.store(bitmap, key)
    }

    private fun ThumbnailPrefetchItem.cacheKey(
        cellSizePx: Int,
        contentMode: PhotoThumbnailContentMode
    ): String {
        val base = ThumbnailDiskCache.cacheKey(mediaId, uri, cellSizePx, contentMode)
        // The ":v" suffix keeps video entries apart from image entries that share the same base
        // key.
        return if (SysaTraCoil.isVideoUri(uri, isVideo)) "$base:v" else base
    }
}
