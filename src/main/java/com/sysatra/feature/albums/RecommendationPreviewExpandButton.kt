/*
 * Sizes in dp and a 0.45 dim alpha for the preview's expand button.
 */
package com.sysatra.feature.albums

/** Expand-affordance tuning. */
internal object RecommendationPreviewExpandButton {
    const val SizeDp = 30
    const val GlyphSizeDp = 13
    const val PaddingDp = 6
    const val DimAlpha = 0.45f
}
