package com.sysatra.feature.socialpublish.memoir.domain

import android.graphics.Color
import kotlin.math.abs
import kotlin.math.roundToInt

/** Layout constants for memoir share-image export. */
object MemoirShareExportSpec {
    const val CANVAS_WIDTH_PX = 1080f
    const val MARGIN_X_PX = 64f
    const val PAGE_INSET_PX = 48f
    /** Canvas width minus the horizontal margins on both sides. */
    val CONTENT_WIDTH_PX: Float get() = CANVAS_WIDTH_PX - 2f * MARGIN_X_PX
    const val HEADING_FONT_SIZE_PX = 56f
    const val HEADING_LINE_SPACING_PX = 10f
    const val BYLINE_FONT_SIZE_PX = 26f
    const val BYLINE_LINE_SPACING_PX = 4f
    const val BYLINE_SPACING_PX = 16f
    const val SECTION_SPACING_PX = 36f
    const val BODY_FONT_SIZE_PX = 34f
    const val BODY_LINE_SPACING_PX = 12f
    const val PARAGRAPH_SPACING_PX = 24f
    const val CAPTION_FONT_SIZE_PX = 28f
    const val CAPTION_SPACING_PX = 14f
    const val FOOTER_FONT_SIZE_PX = 26f
    const val IMAGE_CORNER_RADIUS_PX = 34f

    const val IMAGE_SPACING_PX = 32f

    /** Target page height for the vertical grid. */
    const val GRID_PREFERRED_PAGE_HEIGHT_PX = 1_620f

    /** Inline XHS images are capped at this fraction of the page content height. */
    const val XHS_IMAGE_MAX_HEIGHT_RATIO = 0.75f
    /** Cover image area must be at least this fraction of XHS page content height, or cover-as-photo is skipped. */
    const val XHS_COVER_IMAGE_MIN_HEIGHT_RATIO = 0.25f
    const val GRID_MAX_PAGE_COUNT = 9
    /**
     * XHS pages may number twice the grid limit, so 18.
     */
    const val XHS_MAX_PAGE_COUNT = GRID_MAX_PAGE_COUNT * 2
    /** Upper bound for the export canvas height. */
    const val MAX_CANVAS_HEIGHT_PX = 24_000f

    /** XHS 3:4 portrait page (1080×1440). */
    const val XHS_PAGE_HEIGHT_PX = 1_440f
    /**
     * 1440 − 2×48 = 1344 px of content height. That caps inline images at 1008 px and sets the
     * cover minimum at 336 px.
     */
    val XHS_PAGE_CONTENT_HEIGHT_PX: Float get() = XHS_PAGE_HEIGHT_PX - 2f * PAGE_INSET_PX
    val XHS_IMAGE_MAX_HEIGHT_PX: Float get() = XHS_PAGE_CONTENT_HEIGHT_PX * XHS_IMAGE_MAX_HEIGHT_RATIO
    val XHS_COVER_IMAGE_MIN_HEIGHT_PX: Float
        get() = XHS_PAGE_CONTENT_HEIGHT_PX * XHS_COVER_IMAGE_MIN_HEIGHT_RATIO

    const val XHS_MAX_EXTRA_SPACING_PX = 48f

    const val XHS_COVER_TITLE_FONT_SIZE_PX = 76f
    const val XHS_COVER_TITLE_LINE_SPACING_PX = 16f
    const val XHS_COVER_BYLINE_SPACING_PX = 40f
    const val XHS_COVER_IMAGE_SPACING_PX = 56f

    // Tail card colors.
    val TAIL_CARD_FILL_COLOR: Int = Color.rgb(245, 245, 242)
    val TAIL_CARD_BORDER_COLOR: Int = Color.rgb(230, 230, 227)
    val TAIL_CARD_WORDMARK_COLOR: Int = Color.rgb(26, 26, 26)
    val TAIL_CARD_SMALL_COLOR: Int = Color.rgb(115, 115, 120)

    const val TAIL_CARD_PADDING_PX = 40f
    const val TAIL_CARD_CORNER_RADIUS_PX = 28f
    const val TAIL_CARD_BORDER_WIDTH_PX = 2f
    const val TAIL_CARD_QR_SIZE_PX = 240f
    const val TAIL_CARD_QR_PLATE_PADDING_PX = 16f
    const val TAIL_CARD_QR_PLATE_CORNER_RADIUS_PX = 12f
    const val TAIL_CARD_WORDMARK_FONT_SIZE_PX = 40f
    const val TAIL_CARD_WORDMARK_TRACKING_PX = 6f
    const val TAIL_CARD_TAGLINE_FONT_SIZE_PX = 32f
    const val TAIL_CARD_SPACING_PX = 24f

    data class ImageDisplay(
        val widthPx: Float,
        val heightPx: Float,
        val cropToFill: Boolean,
    )

    /**
     * Inline photo: sized by its native aspect ratio to the content width, with the height capped at [maxHeightPx].
     */
    fun xhsImageDisplay(
        pixelWidth: Float,
        pixelHeight: Float,
        contentWidthPx: Float,
        maxHeightPx: Float,
    ): ImageDisplay? {
        if (pixelWidth <= 0f || pixelHeight <= 0f || contentWidthPx <= 0f || maxHeightPx <= 0f) return null
        val ratio = pixelHeight / pixelWidth
        val widthPx = contentWidthPx
        val heightPx = minOf(widthPx * ratio, maxHeightPx)
        /**
         * Width is recomputed from the capped height so the aspect ratio holds. Example: a
         * 1000×2000 photo at content width 952 wants 1904 px, is capped to 1008, and becomes 504
         * wide.
         */
        return ImageDisplay(widthPx = heightPx / ratio, heightPx = heightPx, cropToFill = false)
    }

    /**
     * Cover photo size. The image is shrunk to fit [availableHeightPx]; returns null when less than
     * [XHS_COVER_IMAGE_MIN_HEIGHT_PX] is available.
     */
    fun xhsCoverImageSize(
        pixelWidth: Float,
        pixelHeight: Float,
        contentWidthPx: Float,
        availableHeightPx: Float,
    ): Pair<Float, Float>? {
        // This check runs before sizing, so the cover is skipped whenever less than 336 px is
        // left, even for a short image.
        if (availableHeightPx < XHS_COVER_IMAGE_MIN_HEIGHT_PX) return null
        val display = xhsImageDisplay(pixelWidth, pixelHeight, contentWidthPx, XHS_IMAGE_MAX_HEIGHT_PX) ?: return null
        if (display.heightPx <= availableHeightPx) {
            return display.widthPx to display.heightPx
        }
        // Width shrinks by the same factor and is rounded to whole pixels. Height is set to
        // exactly the available space.
        val scale = availableHeightPx / display.heightPx
        return (display.widthPx * scale).roundToInt().toFloat() to availableHeightPx
    }

    fun imageDisplay(pixelWidth: Float, pixelHeight: Float, sidePx: Float = CONTENT_WIDTH_PX): ImageDisplay? {
        if (pixelWidth <= 0f || pixelHeight <= 0f || sidePx <= 0f) return null
        // Sizes within half a pixel count as square. Every other photo is cropped to fill a sidePx
        // square.
        val isSquare = abs(pixelWidth - pixelHeight) < 0.5f
        return ImageDisplay(
            widthPx = sidePx,
            heightPx = sidePx,
            cropToFill = !isSquare,
        )
    }

}
