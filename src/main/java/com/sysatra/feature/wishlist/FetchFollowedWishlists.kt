/*
 * Loads followed wishlists, turning any thrown exception into a failed Result.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistListResponse

internal suspend fun WishlistHomeViewModel.fetchFollowedWishlists(): Result<WishlistListResponse> {
  return runCatching { repository.listFollowedWishlists() }
}
