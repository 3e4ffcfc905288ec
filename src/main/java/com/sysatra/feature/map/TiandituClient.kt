/*
 * Fetches tiles for a base and an annotation layer over HTTP, decodes them to ARGB_8888 bitmaps
 * and keeps them in a byte-bounded LRU cache keyed by layer, zoom, wrapped x and y.
 * snapshotVisible reads only that cache and substitutes cached ancestors for missing tiles.
 * ensureVisible fills the cache in waves (grandparent-level tiles, parents, visible tiles, then a
 * margin ring), calling onProgress between waves, and returns a fresh snapshot. stitch and
 * loadFilled fetch directly, with stitch composing one bitmap and loadFilled adding retries and
 * fallback waves.
 */
package com.sysatra.feature.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import com.sysatra.core.common.Config
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 天地图 XYZ tile fetcher using the user's tk.
 *
 * Decoded tiles are kept in an in-memory LRU cache.
 */
internal object TiandituClient {

    private const val TAG = "Tianditu"

    // Browser-like headers sent with every tile request.
    private const val userAgent =
        "Mozilla/5.0 (Linux; Android 14; SysaTra) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
    private const val referer = "https://www.tianditu.gov.cn/"

    /**
     * Connect is capped at 4 s, each read at 6 s and the whole call at 8 s. A timeout throws, and
     * fetchTile's runCatching turns it into null.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    /** Samples a grid of up to 16x16 pixels and checks whether the tile is a single uniform fill. */
    internal fun isUniformFill(bitmap: Bitmap): Boolean {
        // Tiles smaller than 2 px in either dimension are never reported as uniform.
        if (bitmap.width < 2 || bitmap.height < 2) return false
        // The step is the dimension divided by 16, at least 1, and sampling starts half a step in.
        // For a 256 px tile the step is 16, so columns and rows 8, 24, … 248 give 256 samples.
        val gridX = (bitmap.width / 16).coerceAtLeast(1)
        val gridY = (bitmap.height / 16).coerceAtLeast(1)
        val samples = ArrayList<Int>(16 * 16)
        var y = gridY / 2
        while (y < bitmap.height) {
            var x = gridX / 2
            while (x < bitmap.width) {
                samples += bitmap.getPixel(x, y)
                x += gridX
            }
            y += gridY
        }
        return TiandituTiles.isUniformFill(samples.toIntArray())
    }

    /**
     * Only x is wrapped. This makes a tile past the antimeridian equal to its in-range copy as a
     * set or map key.
     */
    internal fun normalize(tile: TiandituTile) =
        tile.copy(x = TiandituTiles.wrapX(tile.x, tile.z))

    private const val backdropColor = 0xFFF4F1E8.toInt()

    /**
     * Because x is wrapped here, both spellings of a wrapped tile share one cache entry.
     */
    private fun cacheKey(layer: String, tile: TiandituTile): String =
        "$layer/${tile.z}/${TiandituTiles.wrapX(tile.x, tile.z)}/${tile.y}"

    /** Instant draw from memory only (never blocks). */
    fun snapshotVisible(
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
        style: Config.MemoirTiandituStyle = Config.memoirTiandituStyle,
    ): TiandituLayerBitmaps {
        // A non-positive size returns two empty layers without touching the cache.
        if (widthPx <= 0 || heightPx <= 0) return TiandituLayerBitmaps(emptyList(), emptyList())
        val visible = TiandituTiles.covering(camera, widthPx, heightPx).map(::normalize)
        // Each visible tile and its cached ancestors are collected into found. tilesToDraw then
        // picks from visible and found, and only picks that have a bitmap in the local map are
        // returned.
        fun layer(name: String): List<Pair<TiandituTile, Bitmap>> {
            val cache = HashMap<TiandituTile, Bitmap>()
            val found = HashSet<TiandituTile>()
            for (tile in visible) {
                var probe: TiandituTile? = tile
                var depth = 0
                // Depth 0 to 4 probes the tile itself plus at most four ancestors, stopping early
                // when parentOf yields null.
                while (probe != null && depth <= 4) {
                    consider(name, found, cache, probe)
                    probe = TiandituTiles.parentOf(probe)
                    depth++
                }
            }
            return TiandituTiles.tilesToDraw(visible, found).mapNotNull { k -> cache[k]?.let { k to it } }
        }
        // The base and annotation layers are resolved independently, so one may fall back to
        // ancestors while the other does not.
        return TiandituLayerBitmaps(layer(TiandituTiles.baseLayer(style)), layer(TiandituTiles.annoLayer(style)))
    }

    private fun consider(
        name: String,
        found: HashSet<TiandituTile>,
        cache: HashMap<TiandituTile, Bitmap>,
        tile: TiandituTile,
    ) {
        val k = normalize(tile)
        if (k !in cache) {
            // On a cache miss this returns early, so found only ever holds tiles that have a
            // bitmap in cache.
            cache[k] = memory[cacheKey(name, k)] ?: return
        }
        found += k
    }
    /**
     * Loads coarse ancestors, then parents, then the visible tiles and finally the ring
     * of [marginTiles] around them, reporting progress after each wave.
     */
    suspend fun ensureVisible(
        tk: String,
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
        style: Config.MemoirTiandituStyle = Config.memoirTiandituStyle,
        marginTiles: Int = 1,
        onProgress: suspend () -> Unit = {},
    ): TiandituLayerBitmaps {
        // With a blank tk nothing is fetched, and the caller gets whatever the cache already
        // holds.
        if (tk.isBlank()) return snapshotVisible(camera, widthPx, heightPx, style)
        val visible = TiandituTiles.covering(camera, widthPx, heightPx).map(::normalize)
        // plan is the visible area widened by marginTiles on each side; only its extra tiles are
        // loaded, in the last wave.
        val plan = TiandituTiles.covering(camera, widthPx, heightPx, marginTiles).map(::normalize)
        val base = TiandituTiles.baseLayer(style)
        val anno = TiandituTiles.annoLayer(style)

        // distinct() collapses the many visible tiles that share an ancestor, so each coarse tile
        // is fetched once.
        val coarse = visible.mapNotNull { TiandituTiles.ancestor(it, 2) }.distinct()
        loadWave(base, anno, coarse, tk)
        // onProgress after every wave lets the caller redraw from snapshotVisible with
        // progressively finer tiles.
        onProgress()

        val mid = visible.mapNotNull { TiandituTiles.parentOf(it) }.distinct()
        loadWave(base, anno, mid, tk)
        onProgress()

        loadWave(base, anno, visible, tk)
        onProgress()

        // Touch the visible base tiles so they stay recent in the LRU before the ring is loaded.
        for (tile in visible) {
            // LruCache.get moves a hit to most-recent, so ring tiles loaded next evict older
            // entries first.
            memory.get(cacheKey(base, tile))
        }
        val ring = plan.filter { it !in visible.toSet() }
        // When the margin adds no tiles, the fourth wave and its onProgress call are skipped.
        if (ring.isEmpty()) return snapshotVisible(camera, widthPx, heightPx, style)
        loadWave(base, anno, ring, tk)
        onProgress()

        // The result always comes from cache, so failed fetches show up as ancestors or gaps
        // rather than errors.
        return snapshotVisible(camera, widthPx, heightPx, style)
    }

    private suspend fun loadWave(
        base: String,
        anno: String,
        tiles: List<TiandituTile>,
        tk: String,
    ) {
        if (tiles.isEmpty()) return
        // coroutineScope returns only after every child it launched finishes, which keeps the
        // waves strictly sequential.
        coroutineScope { waveLoad(base, tiles, tk, anno) }
    }

    suspend fun loadVisible(
        tk: String,
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
    ): TiandituLayerBitmaps {
        // Unlike ensureVisible, a blank tk gives empty layers here rather than a cache snapshot,
        // and the default style is used.
        if (tk.isBlank()) return TiandituLayerBitmaps(emptyList(), emptyList())
        val tiles = TiandituTiles.covering(camera, widthPx, heightPx)
        val base = loadLayer(TiandituTiles.baseLayer(), tiles, tk)
        val anno = loadLayer(TiandituTiles.annoLayer(), tiles, tk)
        return TiandituLayerBitmaps(base, anno)
    }

    internal val gate = Semaphore(12)

    /**
     * Stitches the visible tiles into one bitmap; null when nothing could be loaded.
     */
    suspend fun stitch(
        tk: String,
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
    ): Bitmap? {
        // Null is returned for a blank tk or a non-positive size.
        if (tk.isBlank() || widthPx <= 0 || heightPx <= 0) return null
        val style = Config.memoirTiandituStyle
        val tiles = TiandituTiles.covering(camera, widthPx, heightPx)
            .map(::normalize)
            .distinct()
        if (tiles.isEmpty()) return null
        val base = TiandituTiles.baseLayer(style)
        val anno = TiandituTiles.annoLayer(style)
        // When the style has an underlay, that layer becomes the opaque bottom and base is drawn
        // over it. Otherwise base itself is opaque, and null is passed so no overlay is fetched.
        val baseLayer = TiandituTiles.underlayLayer(style) ?: base
        val rasterLower = baseLayer != base
        val (rasterBitmaps, baseBitmaps, annoBitmaps) = coroutineScope {
            stitchLayers(baseLayer, tiles, tk, base.takeIf { rasterLower }, anno)
        }
        // Null only when all three layers came back empty; partial results are still stitched.
        if (rasterBitmaps.isEmpty() && baseBitmaps.isEmpty() && annoBitmaps.isEmpty()) return null
        // Drawing runs on Dispatchers.Default, off the caller's dispatcher.
        return withContext(Dispatchers.Default) {
            drawStitchedBitmap(
                widthPx = widthPx,
                heightPx = heightPx,
                wanted = tiles,
                opaque = rasterBitmaps,
                overlay = baseBitmaps,
                anno = annoBitmaps,
                camera = camera,
            )
        }
    }

    internal suspend fun loadLayer(
        layer: String,
        tiles: List<TiandituTile>,
        tk: String,
    ): List<Pair<TiandituTile, Bitmap>> = coroutineScope {
        layerFetch(tiles, layer, tk)
    }

    /** Loads the wanted tiles, then up to four waves of fallback tiles for what is still missing. */
    internal suspend fun loadFilled(
        layer: String,
        wanted: List<TiandituTile>,
        tk: String,
    ): Map<TiandituTile, Bitmap> {
        // Insertion order is kept, so wanted tiles precede fallback tiles in iteration.
        val bitmaps = LinkedHashMap<TiandituTile, Bitmap>()
        // tried is shared across all waves, so no tile is requested by two waves.
        val tried = HashSet<TiandituTile>()
        // First wave: up to 2 attempts per tile; each fallback wave gets a single attempt.
        loadFilledTake(tried, layer, tk, bitmaps, wanted, 2)
        // At most four fallback waves run, ending early once nextFallbackTiles returns nothing.
        repeat(4) {
            val wave = TiandituTiles.nextFallbackTiles(wanted, bitmaps.keys, tried)
            if (wave.isEmpty()) return bitmaps
            loadFilledTake(tried, layer, tk, bitmaps, wave, 1)
        }
        return bitmaps
    }

    private suspend fun loadFilledTake(
        tried: HashSet<TiandituTile>,
        layer: String,
        tk: String,
        bitmaps: LinkedHashMap<TiandituTile, Bitmap>,
        tiles: List<TiandituTile>,
        attempts: Int,
    ) {
        var pending = tiles.map(::normalize).filter { it !in tried }
        if (pending.isEmpty()) return
        // Tiles are marked as tried before fetching, so ones that fail are not requested again by
        // later waves.
        tried += pending
        var attempt = 0
        while (pending.isNotEmpty() && attempt < attempts) {
            // The back-off grows linearly: 300 ms before the second attempt, 600 ms before a
            // third. With attempts = 2 there is a single 300 ms pause.
            if (attempt > 0) delay(300L * attempt)
            val loaded = loadLayer(layer, pending, tk)
            // Loaded keys are normalized so they match the normalized pending list.
            val ok = loaded.map { (k, b) ->
                normalize(k).also { bitmaps[it] = b }
            }.toHashSet()
            pending = pending.filter { it !in ok }
            attempt++
        }
    }

    /**
     * The budget is 128 MiB measured by byteCount. A 256×256 ARGB_8888 tile is 262144 bytes, so
     * about 512 such tiles fit.
     */
    private val memory = object : LruCache<String, Bitmap>(128 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * This is a blocking call. It returns null on a non-2xx status, a non-image body, a failed
     * decode or any exception, and only decoded bitmaps are cached.
     */
    internal fun fetchTile(layer: String, tile: TiandituTile, tk: String): Bitmap? {
        val key = cacheKey(layer, tile)
        memory[key]?.let { return it }
        val url = TiandituTiles.dataServerUrl(layer, tile, tk)
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Referer", referer)
            .get()
            .build()
        return runCatching {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "tile ${response.code} $key")
                    // This return exits fetchTile itself; use still closes the response on the way
                    // out.
                    return null
                }
                val bytes = response.body?.bytes()
                if (bytes == null || !isMapImage(bytes)) {
                    Log.w(TAG, "tile not image $key")
                    return null
                }
                val opts = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    inScaled = false
                }
                // A null decode skips caching and makes fetchTile return null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    ?.let { asArgb8888(it) }
                    ?.also { bmp -> memory.put(key, bmp) }
            }
        }.onFailure { Log.w(TAG, "tile failed $key", it) }.getOrNull()
    }

    private fun asArgb8888(bitmap: Bitmap): Bitmap {
        if (bitmap.config == Bitmap.Config.ARGB_8888) return bitmap
        // If the copy fails, the original bitmap is returned unrecycled.
        val converted = bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return bitmap
        bitmap.recycle()
        return converted
    }

    private fun isMapImage(bytes: ByteArray): Boolean {
        // Bodies under 8 bytes are rejected. Otherwise only the JPEG start-of-image marker or the
        // start of the PNG signature is accepted.
        if (bytes.size < 8) return false
        val jpeg = bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        val png = bytes[0] == 0x89.toByte() && bytes[1] == 'P'.toByte()
        return jpeg || png
    }
}
