package com.sysatra.feature.socialpublish.memoir.domain

/** Size of the media peek popup: the media's aspect ratio fitted into 90% of the screen width and 70% of its height. */
object MemoirMediaPeekLayout {
    data class Size(val width: Int, val height: Int)

    /** Width over height; a missing dimension gives a square. */
    fun aspectRatio(width: Int, height: Int): Float =
        if (width > 0 && height > 0) width.toFloat() / height else 1f

    fun presentedSize(screenWidthDp: Int, screenHeightDp: Int, mediaAspect: Float): Size {
        val aspect = if (mediaAspect > 0f) mediaAspect else 1f
        val maxWidth = screenWidthDp * 0.9f
        val maxHeight = screenHeightDp * 0.7f
        var width = maxWidth
        var height = width / aspect
        if (height > maxHeight) {
            height = maxHeight
            width = height * aspect
        }
        return Size(width.toInt(), height.toInt())
    }
}
