/*
 * Holds the fixed layout numbers for the wishlist moments image as compile-time constants in one
 * stateless object, so every caller reads the same values. Three of them (TILES, SIDE,
 * MAX_PHOTO_PINS) are Int and all the others are Float.
 */
package com.sysatra.feature.wishlist.domain

/** Layout metrics for the wishlist moments image. */
object WishlistMomentsLayout {
    const val TILES: Int = 3
    const val SIDE: Int = 1080
    const val MAX_PHOTO_PINS: Int = 20
    const val PADDING: Float = 64f
    const val SUBTITLE: Float = 30f
    const val BADGE: Float = 46f
    const val TITLE: Float = 56f
    const val NOTE: Float = 24f
    const val QR_SIDE: Float = 168f
    const val QR_PADDING: Float = 12f
    const val QR_CORNER: Float = 12f
    const val QR_CAPTION: Float = 22f
    const val ATTRIBUTION: Float = 20f
    const val ROUTE_LINE: Float = 7f
    const val ROUTE_DASH_LINE: Float = 5f
    const val PHOTO_PIN: Float = 132f
    const val PHOTO_RING: Float = 8f
    const val OTHER_PIN: Float = 26f
    const val OTHER_STROKE: Float = 5f
    const val FOOTER: Float = 26f
    /**
     * This is a ratio below 1, unlike the sizes around it.
     */
    const val PIN_SPACING_RATIO: Float = 0.9f
    const val BOTTOM_INSET: Float = 44f
    const val MIN_PIN: Float = 48f
    // Scrim metrics.
    const val TOP_SCRIM: Float = 0.62f
    /**
     * TOP_SCRIM and BOTTOM_SCRIM are both fractions under 1, while SCRIM is a value in the
     * hundreds.
     */
    const val BOTTOM_SCRIM: Float = 0.66f
    const val SCRIM: Float = 320f
    const val TITLE_TOP: Float = 72f
}
