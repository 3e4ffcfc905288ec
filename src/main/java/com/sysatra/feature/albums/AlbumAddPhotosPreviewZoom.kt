/*
 * Scale constants for the photo preview: limits, double-tap target and thresholds.
 */
package com.sysatra.feature.albums

private object AlbumAddPhotosPreviewZoom {
    const val MIN_SCALE = 1f
    const val MAX_SCALE = 4f
    const val DOUBLE_TAP_SCALE = 2.5f
    const val SNAP_BACK_SCALE = 1.2f
    const val ZOOMED_SCALE = 1.05f
}
