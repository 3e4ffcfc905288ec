package com.sysatra.feature.wishlist.domain

/** The visited, possibly visited and marked totals of one collection. */
data class WishlistCollectionProgress(
    val visited: Int,
    val possibly: Int,
    val marked: Int,
)
