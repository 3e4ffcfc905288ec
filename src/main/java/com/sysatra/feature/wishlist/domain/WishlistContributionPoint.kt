package com.sysatra.feature.wishlist.domain

/** The coordinate sent as evidence with a place contribution. */
data class WishlistContributionPoint(val latitude: Double, val longitude: Double)
