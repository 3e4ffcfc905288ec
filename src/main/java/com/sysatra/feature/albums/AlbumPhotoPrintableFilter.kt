/*
 * Decides whether an album photo may be offered for printing.
 */
package com.sysatra.feature.albums

object AlbumPhotoPrintableFilter {
    /** 可打印照片长边的最小像素；长边未知（<= 0）时不限制。 */
    const val MIN_PRINT_LONG_EDGE_PIXELS = 1_800

    /**
     * Rejects photos with no media ID, already printed, blurry or with closed eyes; e.g. a long
     * edge of 1200 fails, while 0 (unknown) or 2400 passes.
     */
    fun isPrintable(photo: AlbumDetailPhotoItem): Boolean {
        if (photo.mediaId == null) return false
        if (photo.printedAtMillis != null) return false
        if (photo.isBlurry || photo.hasClosedEyes) return false
        val maxEdge = photo.longEdgePixels
        if (maxEdge > 0 && maxEdge < MIN_PRINT_LONG_EDGE_PIXELS) return false
        return true
    }
}
