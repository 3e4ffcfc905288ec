/*
 * Holds fixed geometry, font sizes and count limits for a poster laid out in a 720-unit-wide
 * coordinate space, with a few sizes derived from others at compile time.
 */
package com.sysatra.feature.wishlist.domain

/**
 * High-resolution poster geometry.
 */
internal object WishlistPosterLayout {
    /**
     * Positions and sizes below are in these units, so PREFERRED_SCALE 3 turns this width into 720
     * × 3 = 2160 pixels.
     */
    const val WIDTH = 720f
    const val PAGE_PADDING_H = 40f
    const val MAP_SIDE = 616f
    const val MAP_CORNER = 14f

    /** Capture scale relative to the 720px-wide poster coordinate space. */
    const val PREFERRED_SCALE = 3f
    const val MAX_EDGE = 24_000f
    const val MAX_PIXELS = 26_000_000f

    // Header.
    const val HEADER_TOP = 28f
    const val HEADER_BRAND_GAP = 8f
    const val HEADER_NAME_GAP = 10f
    const val HEADER_STATS_GAP = 8f
    const val HEADER_SECTION_GAP = 8f
    const val HEADER_BOTTOM = 22f
    const val MAP_TOP_GAP = 22f
    const val MAP_ATTRIBUTION_GAP = 6f

    // Typography.
    const val FONT_BRAND = 15f
    const val FONT_SECTION = 13f
    const val FONT_NAME = 36f
    const val FONT_STATS = 15f
    const val FONT_DESC = 13f
    const val FONT_ATTRIBUTION = 12f

    // Timeline.
    const val AXIS_X = 44f
    const val AXIS_WIDTH = 2f
    const val DOT_DIAMETER = 9f
    /**
     * Timeline text starts 20 units right of the axis: 44 + 20 = 64.
     */
    const val CONTENT_X = AXIS_X + 20f
    /**
     * Takes what is left after the content start and the right padding: 720 - 64 - 40 = 616, the
     * same value as MAP_SIDE.
     */
    const val CONTENT_WIDTH = WIDTH - CONTENT_X - PAGE_PADDING_H
    const val ROW_TOP = 12f
    const val ROW_BOTTOM = 14f
    const val DATE_GAP = 4f
    const val PHOTO_GAP_TOP = 10f
    const val FONT_TITLE = 18f
    const val FONT_DATE = 13f

    // Photos and stamps.
    const val MAX_PHOTOS = 6
    const val PHOTO_GAP = 6f
    const val PHOTO_STRIP_HEIGHT = 200f
    const val PHOTO_CORNER = 8f
    const val STAMP_HEIGHT = 92f
    const val STAMP_PADDING = 14f
    /**
     * Gives the square area inside a stamp's vertical padding: 92 - 2 × 14 = 64.
     */
    const val STAMP_DOT_SIDE = STAMP_HEIGHT - 2 * STAMP_PADDING
    const val STAMP_DOT_LIMIT = 48
    const val STAMP_DOT_DIAMETER = 5f
    const val STAMP_TEXT_GAP = 10f
    const val STAMP_CORNER = 12f

    // Footer and QR code.
    const val QR_SIDE = 88f
    const val QR_PADDING = 8f
    const val QR_CORNER = 10f
    const val QR_CAPTION_GAP = 8f
    const val FONT_QR = 12f
    const val FOOTER_TOP = 18f
    const val FOOTER_BOTTOM = 24f
    const val FONT_FOOTER = 12f
}
