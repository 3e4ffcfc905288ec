package com.sysatra.feature.timeline

/** Pinch range 0.5×–4×; pinch-down dismiss commits at 0.85×. */
object PhotoViewerPinchZoom {
    /**
     * Scales below 1 allow shrinking the photo; the dismiss threshold lies between MIN_SCALE and
     * 1.
     */
    const val MIN_SCALE = 0.5f
    const val MAX_SCALE = 4f
    const val DISMISS_COMMIT_SCALE = 0.85f
}
