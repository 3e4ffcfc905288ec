package com.sysatra.feature.wishlist.domain

/** The resolved text metrics for one poster. */
data class WishlistPosterMetrics(
    val brand: Float,
    val section: Float,
    val name: Float,
    val stats: Float,
    val desc: Float,
    val title: Float,
    val date: Float,
    val footer: Float,
    val qrCaption: Float,
    val attribution: Float,
)
