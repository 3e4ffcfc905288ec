/*
 * Returns the footprint's stills directly; unlike the fetchers, exceptions propagate to the
 * caller.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistGpsStill

internal suspend fun WishlistHomeViewModel.loadStills(): List<WishlistGpsStill> {
  return footprint.stills()
}
