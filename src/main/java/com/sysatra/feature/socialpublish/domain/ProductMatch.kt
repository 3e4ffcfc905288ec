package com.sysatra.feature.socialpublish.domain

/**
 * One positive recognition hit for a product.
 */
data class ProductMatch(
    // Product name.
    val name: String,
    // Product note, when present.
    val note: String?,
    // Match score.
    val score: Float,
    // Media id of the matched photo.
    val matchedMediaId: Long,
    // Number of reference photos involved in the match.
    val referenceCount: Int,
)
