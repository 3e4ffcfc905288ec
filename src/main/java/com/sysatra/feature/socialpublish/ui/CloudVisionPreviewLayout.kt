/*
 * Fixed dp sizes for preview thumbnails and the spacing between sections.
 */
package com.sysatra.feature.socialpublish.ui

internal object CloudVisionPreviewLayout {
    const val THUMB_HEIGHT_DP = 120
    const val THUMB_CORNER_RADIUS_DP = 10
    const val SECTION_SPACING_DP = 16
}
