/*
 * Shows one square photo or video thumbnail in a grid. It looks in the memory cache, then the disk
 * cache, then the MediaStore loader for local items. If all of those miss, it hands local items to
 * Coil, or resolves and decodes share items itself. The three state holders (bitmap, pending,
 * failed) are keyed on the cache key and steer the layout: a decoded bitmap, a Coil image or a
 * bordered placeholder. Each successful result is written back to both thumbnail caches under the
 * same key. A change in the refresh epoch reruns the lookups and rebuilds the Coil image.
 */
package com.sysatra.feature.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.size.Size
import coil3.toBitmap
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.BlobCryptoDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Integer division gives the cell width, e.g. 1080 px over 3 columns is 360. The floor of 1 keeps
 * the result positive when the screen is narrower than the column count.
 */
fun photoGridCellSizePx(screenWidthPx: Int, columns: Int = 3): Int =
    (screenWidthPx / columns).coerceAtLeast(1)

@Composable
fun rememberPhotoGridCellSizePx(columns: Int = 3): Int {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Converts the screen width from dp to px first. For example, 411 dp at density 2.625 rounds
    // to 1079 px, which gives 359 px per cell.
    return photoGridCellSizePx(with(density) { configuration.screenWidthDp.dp.roundToPx() }, columns)
}

@Composable
fun PhotoGridThumbnail(
    uri: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    cellSizePx: Int = rememberPhotoGridCellSizePx(),
    version: Long? = null,
    mode: PhotoThumbnailContentMode = PhotoThumbnailContentMode.Fill,
    isVideo: Boolean = false,
    shareCrypto: BlobCryptoDto? = null,
    shareStableCacheKey: String? = null,
) {
    val context = LocalContext.current
    val thumbEpoch by GridScrollPerformanceGate.thumbnailRefreshEpochFlow.collectAsStateWithLifecycle()
    val effectiveIsVideo = SysaTraCoil.isVideoUri(uri, isVideo)
    // Share fetches need both a shareCrypto and an http(s) uri. Anything else goes through the local
    // loaders and Coil.
    val shareFetch = shareCrypto != null &&
        (uri.startsWith("http://") || uri.startsWith("https://"))
    // A blank shareStableCacheKey is ignored. A derived key exists only for share fetches.
    val effectiveShareKey = shareStableCacheKey?.takeIf { it.isNotBlank() }
        ?: ShareRemoteImageLoader.thumbCacheKey(null, uri).takeIf { shareFetch }
    // The share key, when present, replaces the uri in the key. The ":v" suffix keeps video
    // entries apart from still-image entries that have the same other inputs.
    val cacheKey = remember(uri, version, cellSizePx, mode, effectiveIsVideo, effectiveShareKey) {
        ThumbnailDiskCache.cacheKey(version, effectiveShareKey ?: uri, cellSizePx, mode) +
            if (effectiveIsVideo) ":v" else ""
    }
    // These states are recreated whenever cacheKey changes, so a new item starts over as pending
    // with no bitmap and no failure.
    val diskBitmap = remember(cacheKey) { mutableStateOf<Bitmap?>(null) }
    val diskPending = remember(cacheKey) { mutableStateOf(true) }
    val diskFailed = remember(cacheKey) { mutableStateOf(false) }

    // The lookup order is memory, disk, MediaStore, then either Coil or the share path. Each
    // success returns early. A new thumbEpoch value restarts the whole chain.
    LaunchedEffect(cacheKey, uri, shareCrypto, effectiveShareKey, cellSizePx, shareFetch, thumbEpoch) {
        diskPending.value = true
        diskFailed.value = false
        ThumbnailMemoryCache.get(cacheKey)?.let { hit ->
            diskBitmap.value = hit
            diskPending.value = false
            TimelineColdStartFirstThumbGate.fulfill()
            return@LaunchedEffect
        }
        // A disk hit is copied into the memory cache so the next run ends at the first step.
        withContext(Dispatchers.IO) { ThumbnailDiskCache.loadBitmap(cacheKey) }?.let { bmp ->
            ThumbnailMemoryCache.put(cacheKey, bmp)
            diskBitmap.value = bmp
            diskPending.value = false
            TimelineColdStartFirstThumbGate.fulfill()
            return@LaunchedEffect
        }
        // Only non-share items try the MediaStore loader. Its result is saved to both caches.
        if (!shareFetch) {
            withContext(Dispatchers.IO) {
                MediaStoreThumbnailLoader.load(context, uri, cellSizePx)
            }?.let { bmp ->
                diskBitmap.value = bmp
                ThumbnailMemoryCache.put(cacheKey, bmp)
                ThumbnailDiskCache.store(bmp, cacheKey)
                diskPending.value = false
                TimelineColdStartFirstThumbGate.fulfill()
                return@LaunchedEffect
            }
        }
        // While scrolling, the effect stops without marking failure. No placeholder is drawn and
        // no share file is resolved. The lookup runs again only when a key of this effect changes,
        // such as thumbEpoch.
        if (GridScrollPerformanceGate.isScrollInteractionActive()) {
            diskPending.value = false
            return@LaunchedEffect
        }
        if (!shareFetch) {
            // 非分享内容交给 Coil 解码
            diskPending.value = false
            return@LaunchedEffect
        }
        val path = ShareRemoteImageLoader.resolvePlainFileUri(
            context,
            uri,
            shareCrypto,
            effectiveShareKey ?: ShareRemoteImageLoader.thumbCacheKey(null, uri),
        )
        // A null path marks failure, which keeps the placeholder visible. Share items have no Coil
        // request to fall back on.
        if (path == null) {
            diskFailed.value = true
            diskPending.value = false
            return@LaunchedEffect
        }
        // Decoding runs on the IO dispatcher. If it fails, the path is logged and the item is
        // marked failed. Pending is cleared in both cases.
        withContext(Dispatchers.IO) { decodeSampledBitmap(path, cellSizePx) }?.let { bmp ->
            diskBitmap.value = bmp
            ThumbnailMemoryCache.put(cacheKey, bmp)
            ThumbnailDiskCache.store(bmp, cacheKey)
        } ?: run { Log.e("PhotoGridThumb", "decode fail path=$path"); diskFailed.value = true }
        diskPending.value = false
    }

    // Coil 仅在本地缓存未命中时兜底；滚动期间暂缓解码。
    val deferCoilDecode = shouldDeferCoilThumbnailDecode(
        GridScrollPerformanceGate.isScrollInteractionActive(),
        diskBitmap.value,
        diskPending.value,
    )

    // Share fetches get no request, so Coil never loads share URIs. Coil's memory and disk keys
    // match cacheKey, so its caches line up with the local ones.
    val request = remember(uri, cacheKey, cellSizePx, effectiveIsVideo, shareFetch) {
        if (shareFetch) return@remember null
        ImageRequest.Builder(context)
            .data(uri)
            .size(Size(cellSizePx, cellSizePx))
            .memoryCacheKey(cacheKey)
            .diskCacheKey(cacheKey)
            .let { SysaTraCoil.configureRequest(it, uri, effectiveIsVideo) }
            .build()
    }

    // The placeholder is drawn after, and so on top of, whichever image branch composes.
    Box(modifier = modifier) {
        diskBitmap.value?.let { bmp ->
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } ?: run {
            // Coil runs only after the local lookup has finished without a result or a failure,
            // and only when decoding isn't deferred.
            if (!deferCoilDecode && !diskPending.value && !diskFailed.value && request != null) {
                // Keying on thumbEpoch rebuilds the AsyncImage after a refresh, so Coil requests
                // the image again.
                key(cacheKey, thumbEpoch) {
                    AsyncImage(
                        model = request,
                        contentDescription = contentDescription,
                        modifier = Modifier.fillMaxSize(),
                        onState = { state ->
                            when (state) {
                                is AsyncImagePainter.State.Success -> {
                                    // The result is copied into the thumbnail caches only when not
                                    // scrolling. Setting diskBitmap switches this cell to the
                                    // plain Image branch. Any exception here is swallowed and Coil
                                    // keeps showing its own painter.
                                    if (!GridScrollPerformanceGate.isScrollInteractionActive()) {
                                        runCatching {
                                            val bmp = state.result.image.toBitmap()
                                            diskBitmap.value = bmp
                                            ThumbnailMemoryCache.put(cacheKey, bmp)
                                            ThumbnailDiskCache.store(bmp, cacheKey)
                                            TimelineColdStartFirstThumbGate.fulfill()
                                        }
                                    }
                                }
                                is AsyncImagePainter.State.Error -> {
                                    // A failure removes the AsyncImage and brings back the
                                    // placeholder.
                                    diskFailed.value = true
                                }
                                else -> Unit
                            }
                        },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // The placeholder shows only while no bitmap exists and the item is either still pending
        // or has failed.
        if (diskBitmap.value == null && (diskPending.value || diskFailed.value)) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(SysaTraRadius.sm.dp))
                    .background(SysaTraColors.border),
            )
        }
    }
}

/**
 * Decodes in two passes. The first pass reads only the image bounds. The second decodes with a
 * sample size picked from those bounds.
 */
fun decodeSampledBitmap(path: String, targetSizePx: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    // A missing or unreadable file reports no size, so null is returned before a full decode is
    // tried.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    // The longer side is divided by the target size. For 4000x3000 with a 360 px target, this
    // gives 11. BitmapFactory rounds that down to a power of two, 8, which yields a 500x375
    // bitmap. Images smaller than the target keep a sample size of 1.
    val sampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / targetSizePx.coerceAtLeast(1))
    return BitmapFactory.decodeFile(
        path,
        BitmapFactory.Options().apply { inSampleSize = sampleSize },
    )
}
