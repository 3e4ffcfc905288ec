/*
 * Keeps a single shared list of recommendation candidates, tagged with the account id and save
 * time. load hands it back only when wishlistRecommendationPoolFresh accepts that tag for the
 * current user, and otherwise returns null.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.feature.wishlist.domain.wishlistRecommendationPoolFresh
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WishlistRecommendationPoolCache @Inject constructor(
  private val tokens: AuthTokenStore,
) {
  private val lock = Any()
  private var accountKey = ""
  private var savedAtMillis = 0L
  private var candidates: List<WishlistSummaryDto> = emptyList()

  suspend fun load(nowMillis: Long = System.currentTimeMillis()): List<WishlistSummaryDto>? {
    val key = tokens.getUserId()?.trim().orEmpty()
    return synchronized(lock) {
      if (wishlistRecommendationPoolFresh(accountKey, savedAtMillis, nowMillis, key)) candidates else null
    }
  }

  suspend fun save(
    items: List<WishlistSummaryDto>,
    nowMillis: Long = System.currentTimeMillis(),
  ) {
    val key = tokens.getUserId()?.trim().orEmpty()
    // Without a signed-in user id nothing is saved, so the earlier list and its account tag stay
    // as they were.
    if (key.isEmpty()) return
    // The lock changes all three fields together, so load never pairs one save's key with another
    // save's items.
    synchronized(lock) {
      accountKey = key
      savedAtMillis = nowMillis
      candidates = items
    }
  }
}
