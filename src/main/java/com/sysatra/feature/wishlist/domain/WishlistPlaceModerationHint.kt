package com.sysatra.feature.wishlist.domain

/** Moderation state hint for a submitted wishlist place. */
enum class WishlistPlaceModerationHint { Pending, Rejected }
