/*
 * Carries a place's scoring inputs: ids, kind, scope, type, optional radius override and
 * coordinate pairs.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistScorePlace(
    val poiId: String,
    val kind: String = "",
    val scope: String = "place",
    val cityQid: String = "",
    val placeType: String = "",
    val radiusOverrideM: Int? = null,
    val points: List<Pair<Double, Double>> = emptyList(),
)
