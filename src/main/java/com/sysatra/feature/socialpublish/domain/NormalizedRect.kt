package com.sysatra.feature.socialpublish.domain

/**
 * A box in fractions of the image, 0 at the top-left corner and 1 at the bottom-right.
 */
data class NormalizedRect(
    val minX: Float,
    val minY: Float,
    val maxX: Float,
    val maxY: Float,
)
