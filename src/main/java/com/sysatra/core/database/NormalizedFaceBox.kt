/*
 * Holds a face rectangle in normalized coordinates, with a check for positive area and an upper
 * bound.
 */
package com.sysatra.core.database

/**
 * Face box with normalized coordinates (0-1 range).
 */
data class NormalizedFaceBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    companion object {
        val Zero = NormalizedFaceBox(0f, 0f, 0f, 0f)
    }

    fun isValid(): Boolean {
        // Allows overshoot up to 1.01; Zero fails because right equals left.
        return right > left && bottom > top && right <= 1.01f && bottom <= 1.01f
    }
}
