/*
 * Holds a POI id with its place name, compared by value.
 */
package com.sysatra.feature.wishlist

internal data class WishlistReviewsTarget(
  val poiId: String,
  val placeName: String,
)
