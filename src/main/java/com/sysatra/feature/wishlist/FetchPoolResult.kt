/*
 * Fetches the recommendation pool for the pull flag, returning any thrown exception as a failed
 * Result.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto

internal suspend fun WishlistHomeViewModel.fetchPoolResult(
  fromPull: Boolean,
): Result<List<WishlistSummaryDto>> {
  return runCatching {
    fetchRecommendationPool(fromPull)
  }
}
