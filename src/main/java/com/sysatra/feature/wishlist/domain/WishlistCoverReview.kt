package com.sysatra.feature.wishlist.domain

/**
 * Review status of a cover photo.
 */
enum class WishlistCoverReview { Approved, Pending, Rejected }
