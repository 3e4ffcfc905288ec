package com.sysatra.feature.mosaic.domain

import kotlin.math.max
import kotlin.math.min

object MosaicSpec {
    const val DEFAULT_GLYPH_TEXT = "爱"
    const val MAX_REUSE_PER_PHOTO = 3
    const val COLOR_FEATURE_FETCH_CHUNK = 500

    // Top-K shortlist size for phase 1.
    const val PHASE1_TOP_K = 16
    const val THUMBNAIL_BLOCK = 64
    const val TILE_COLOR_BINS = 64

    /** Preview long side used by CURATION mode. */
    const val PREVIEW_LONG_SIDE = 1080

    const val PREVIEW_THUMBNAIL_REQUEST_TIMEOUT_MS = 1000L

    // Album save: long side capped at 4096; actual pixels ~ canvas/grid*2 with lower bound 128.
    const val ALBUM_SAVE_LONG_SIDE = 4096
    /**
     * 12 MiB, i.e. 12,582,912 bytes.
     */
    const val ALBUM_SAVE_MAX_BYTES = 12 * 1024 * 1024
    const val LOW_MEMORY_SAVE_LONG_SIDE = 2048
    const val RENDER_PHOTO_REQUEST_TIMEOUT_MS = 5000L
    // Maximum number of concurrent thumbnail loads.
    const val THUMBNAIL_LOAD_CONCURRENCY = 8
    const val THUMBNAIL_REQUEST_TIMEOUT_MS = 2000L
    /** Initial JPEG quality for single-photo share. */
    const val SINGLE_SHARE_JPEG_QUALITY = 0.85f
    /**
     * Going from 0.85 down to this floor in 0.05 steps gives eight quality levels.
     */
    const val SINGLE_SHARE_MIN_JPEG_QUALITY = 0.50f
    const val SINGLE_SHARE_QUALITY_STEP = 0.05f
    /** Single-photo share long side. */
    const val SINGLE_SHARE_LONG_SIDE = 2000
    /**
     * 2 MiB, i.e. 2,097,152 bytes.
     */
    const val SINGLE_SHARE_MAX_BYTES = 2 * 1024 * 1024

    /**
     * Preview pixel side: 64px for FULL_MOSAIC / GUIDE, PREVIEW_LONG_SIDE for CURATION.
     */
    fun previewPixelSide(mode: MosaicSingleMode): Int = when (mode) {
        MosaicSingleMode.FULL_MOSAIC, MosaicSingleMode.GUIDE -> 64
        MosaicSingleMode.CURATION -> PREVIEW_LONG_SIDE
    }

    fun albumSavePixelSide(gridPerSide: Int, canvasSide: Int = ALBUM_SAVE_LONG_SIDE): Int {
        val perCell = max(1, gridPerSide)
        // Integer division happens before doubling, and the result stays between 128 and
        // canvasSide. Grid 32 gives 256 and grid 100 gives 128. Grid 0 is treated as 1 and capped
        // at 4096.
        return min(canvasSide, max(128, canvasSide / perCell * 2))
    }

    /**
     * The lambda is rebuilt and invoked on every read. The value is always 2.0f.
     */
    val glyphMaxWidthBudget: Float get() = {
        2.0f
    }()

    /** Ink coverage threshold for glyph masks. */
    const val GLYPH_INK_COVERAGE_THRESHOLD = 0.28f

    /** Target opacity per template. */
    val semanticAlphaByTemplate: Map<MosaicTemplate, Float> = mapOf(
        MosaicTemplate.HEART to 0.65f,
        MosaicTemplate.BIG_TEXT to 0.60f,
        MosaicTemplate.DIGIT_TEXT to 0.50f,
    )

    /** Fallback cell count when a template tier has no cell count. */
    const val FALLBACK_MIN_FULL_MOSAIC_CELL_COUNT = 120
}
