/*
 * Immutable row record: a place id, title, timestamp, asset ids, optional stamp points and a
 * source index.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistPosterRowPlan(
    val poiId: String,
    val title: String,
    val earliestTakenAtMillis: Long,
    val assetIds: List<String>,
    val stamp: List<WishlistPosterPoint>?,
    val sourceIndex: Int,
)
