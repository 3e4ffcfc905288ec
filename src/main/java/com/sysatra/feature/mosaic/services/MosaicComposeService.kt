/*
 * Bridges the mosaic domain code to the app's database, photo loader and renderer. Stored color
 * features and CLIP embeddings are read from the asset table by numeric media id, and the results
 * are keyed by that id's decimal string. Missing color features can be computed from small
 * thumbnails and written back. A candidate pool is then composed into a composition, which can be
 * rendered and exported as JPEG bytes. Database reads run on the IO dispatcher, and thumbnail
 * loads run in batches of eight concurrent coroutines.
 */
package com.sysatra.feature.mosaic.services

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getClipEmbeddingProjectionsByMediaIdsSafe
import com.sysatra.core.database.getColorFeatureProjectionsSafe
import com.sysatra.feature.mosaic.domain.MosaicCandidate
import com.sysatra.feature.mosaic.domain.MosaicColorFeature
import com.sysatra.feature.mosaic.domain.MosaicComposition
import com.sysatra.feature.mosaic.domain.MosaicEngine
import com.sysatra.feature.mosaic.domain.MosaicPoolExpander
import com.sysatra.feature.mosaic.domain.MosaicSingleMode
import com.sysatra.feature.mosaic.domain.MosaicTemplate
import com.sysatra.feature.mosaic.rendering.MosaicRenderer
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 马赛克组装服务，负责 [MosaicEngine.compose] 与位图导出。
 */
@Singleton
class MosaicComposeService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val photoLoader: MosaicPhotoLoader,
) {
    fun compose(
        pool: List<MosaicCandidate>,
        preferredTemplate: MosaicTemplate? = null,
        glyphText: String = "爱",
        allowsElevatedReuse: Boolean = false,
    ): MosaicComposeResult {
        // The pool's average color is computed once here, so the targetColor lambda returns that
        // same value every time the engine calls it.
        val averageColor = MosaicEngine.averageColor(pool)
        val composition = MosaicEngine.compose(
            pool = pool,
            preferredTemplate = preferredTemplate,
            glyphText = glyphText,
            allowsElevatedReuse = allowsElevatedReuse,
            targetColor = { averageColor },
        )
        // The input pool is returned together with the composition, so callers keep the list the
        // layout was built from.
        return MosaicComposeResult(composition = composition, pool = pool)
    }

    /** 读库内已存的颜色特征。 */
    suspend fun storedColorFeatures(
        localIdentifiers: List<String>,
    ): Map<String, com.sysatra.feature.mosaic.domain.MosaicColorFeature> =
        withContext(Dispatchers.IO) {
            // Ids that do not parse as Long are dropped. The result keys come from the stored
            // mediaId, so an input of "0042" is looked up as 42 but returned under "42", not
            // "0042".
            val ids = localIdentifiers.mapNotNull { it.toLongOrNull() }
            // An empty id list returns before any database call.
            if (ids.isEmpty()) return@withContext emptyMap()
            // Rows whose blob is null, or whose decode returns null, are omitted from the map
            // rather than failing the whole read.
            database.localAssetDao().getColorFeatureProjectionsSafe(ids)
                .mapNotNull { projection ->
                    val feature = projection.colorFeatureBlob
                        ?.let { com.sysatra.feature.mosaic.domain.MosaicColorFeature.decode(it) }
                        ?: return@mapNotNull null
                    "${projection.mediaId}" to feature
                }
                .toMap()
        }

    /** 读库内已存的 CLIP embedding。 */
    suspend fun storedEmbeddings(
        localIdentifiers: List<String>,
    ): Map<String, FloatArray> =
        withContext(Dispatchers.IO) {
            val ids = localIdentifiers.mapNotNull { it.toLongOrNull() }
            if (ids.isEmpty()) return@withContext emptyMap()
            // Rows whose embedding fails to decode are skipped, so the map may hold fewer entries
            // than the ids requested.
            database.localAssetDao().getClipEmbeddingProjectionsByMediaIdsSafe(ids)
                .mapNotNull { projection ->
                    val vector = com.sysatra.ml.mobileclip.ClipEmbeddingBlob.decode(projection.clipEmbedding)
                        ?: return@mapNotNull null
                    "${projection.mediaId}" to vector
                }
                .toMap()
        }

    /** 读全库已存的 embedding。 */
    suspend fun allLibraryEmbeddings(): Map<String, FloatArray> =
        withContext(Dispatchers.IO) {
            // Reads every stored embedding projection, with no id filter, and skips rows that fail
            // to decode.
            database.localAssetDao().getClipEmbeddingProjections()
                .mapNotNull { projection ->
                    val vector = com.sysatra.ml.mobileclip.ClipEmbeddingBlob.decode(projection.clipEmbedding)
                        ?: return@mapNotNull null
                    "${projection.mediaId}" to vector
                }
                .toMap()
        }

    /**
     * 把颜色特征写回库；id 不是数字或编码失败的跳过。
     */
    suspend fun persistColorFeatures(
        features: Map<String, com.sysatra.feature.mosaic.domain.MosaicColorFeature>,
    ) {
        // An empty map returns before switching dispatchers.
        if (features.isEmpty()) return
        withContext(Dispatchers.IO) {
            val dao = database.localAssetDao()
            // Each row is updated on its own. A non-numeric id or a null blob from encodeBlob
            // skips only that entry.
            features.forEach { (id, feature) ->
                val mediaId = id.toLongOrNull() ?: return@forEach
                val blob = feature.encodeBlob() ?: return@forEach
                dao.updateColorFeatureBlob(mediaId, blob)
            }
        }
    }

    /**
     * 批量计算颜色特征：每批 8 张并发读 64px 缩略图（超时 2 秒）并提取特征，
     * 读图或提取失败的跳过。
     */
    suspend fun bulkColorFeatures(
        localIdentifiers: List<String>,
    ): Map<String, com.sysatra.feature.mosaic.domain.MosaicColorFeature> =
        if (localIdentifiers.isEmpty()) emptyMap() else coroutineScope {
            val out = ArrayList<Pair<String, com.sysatra.feature.mosaic.domain.MosaicColorFeature>>()
            // Batches run one after another, and each waits for all eight loads to finish. For
            // example, 20 ids run as batches of 8, 8 and 4, so at most 8 loads are in flight at
            // once.
            for (batch in localIdentifiers.chunked(8)) {
                val results = batch.map { localId ->
                    async {
                        // A missing or timed-out thumbnail yields null, and that id is left out of
                        // the result.
                        val bitmap = photoLoader.loadThumbnail(localId, 64, 2_000) ?: return@async null
                        val feature = MosaicColorFeatureExtractor.fromBitmap(bitmap)
                        // The thumbnail is recycled after extraction, because only the feature is
                        // kept.
                        if (!bitmap.isRecycled) bitmap.recycle()
                        feature?.let { localId to it }
                    }
                }.awaitAll()
                out.addAll(results.filterNotNull())
            }
            // Ids are not deduplicated here, so a repeated id is loaded twice, and toMap keeps the
            // later result.
            out.toMap()
        }

    /**
     * 并发加载缩略图：去重后每批 8 张 `async` 并发，读图失败的跳过。
     */
    suspend fun loadThumbnails(
        localIdentifiers: List<String>,
        pixelSide: Int,
        timeoutMs: Long,
    ): Map<String, Bitmap> {
        return coroutineScope {
            val pairs = ArrayList<Pair<String, Bitmap>>()
            // Deduplicating first means each id is loaded at most once, with at most 8 loads in
            // flight per batch.
            for (batch in localIdentifiers.distinct().chunked(8)) {
                val results = batch.map { localId ->
                    async {
                        val bitmap = photoLoader.loadThumbnail(localId, pixelSide, timeoutMs)
                            ?: return@async null
                        localId to bitmap
                    }
                }.awaitAll()
                // The returned bitmaps are not recycled here, so the caller owns them.
                pairs.addAll(results.filterNotNull())
            }
            pairs.toMap()
        }
    }

    /**
     * 组装结果分组渲染后导出 JPEG，导出后回收位图。
     * GUIDE 模式或 cells 为空、渲染失败时返 null。
     */
    suspend fun exportJpegGrouped(
        composition: MosaicComposition,
        canvasSide: Int = 2_000,
        maxBytes: Int = 2 * 1024 * 1024,
        pixelSide: Int = 2_000,
    ): ByteArray? {
        // Returns null before any loading when there is nothing to draw.
        if (composition.mode == MosaicSingleMode.GUIDE || composition.cells.isEmpty()) return null
        // The render loader uses a fixed 5-second timeout per image, independent of the callers'
        // other timeouts.
        val bitmap = MosaicRenderer.renderGrouped(
            composition = composition,
            canvasSide = canvasSide,
            loadImage = { localId -> photoLoader.loadThumbnail(localId, pixelSide, 5_000) },
        ) ?: return null
        // Export must finish before recycling, because it reads the bitmap. If export yields null,
        // the bitmap is still recycled.
        val bytes = MosaicRenderer.exportJpeg(bitmap, maxBytes = maxBytes)
        if (!bitmap.isRecycled) bitmap.recycle()
        return bytes
    }

    /**
     * 分组存盘的输出画布边长（像素）：memoryClass 低于 192 时取 2048，否则 4096。
     */
    fun albumSaveCanvasSide(): Int {
        // If the service is unavailable, the heap is assumed to be 256 MB, which selects 4096. A
        // device reporting 128 MB gets 2048, and one reporting exactly 192 MB gets 4096.
        val heapMb = (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.memoryClass ?: 256
        return if (heapMb >= 192) 4_096 else 2_048
    }

    /**
     * 用图库候选扩充代表池，委托 [MosaicPoolExpander]。
     */
    fun expandLibraryPool(
        representatives: List<MosaicCandidate>,
        libraryCandidates: List<MosaicCandidate>,
    ): List<MosaicCandidate> = MosaicPoolExpander.expand(
        representatives = representatives,
        libraryCandidates = libraryCandidates,
    )

    /**
     * 打底纯色位图：取 [MosaicColorFeature.averageColor]，委托 [MosaicRenderer.solidBlock]。
     */
    fun solidFallback(feature: MosaicColorFeature?): Bitmap {
        // A null feature gives a null color, which is passed on to solidBlock as-is.
        val colorFeature = feature?.averageColor
        val specColor = colorFeature?.let {
            com.sysatra.feature.mosaic.rendering.MosaicSpecColor(it.r, it.g, it.b)
        }
        return MosaicRenderer.solidBlock(specColor)
    }
}
