/*
 * Holds fixed dp sizes and a dimming alpha for the add-photos preview button.
 */
package com.sysatra.feature.albums

internal object AlbumAddPhotosPreviewButton {
    const val SizeDp = 30
    const val PaddingDp = 6
    const val GlyphSizeDp = 13
    const val DimAlpha = 0.45f
}
