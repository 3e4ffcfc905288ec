package com.sysatra.feature.wishlist

/**
 * One pending removal notice. The token identifies the notice; placeId and
 * placeName describe the removed place.
 */
data class WishlistRemovalNotice(
  val token: Long,
  val placeId: String,
  val placeName: String,
)
