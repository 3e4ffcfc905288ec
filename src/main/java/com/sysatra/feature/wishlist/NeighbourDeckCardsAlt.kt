/*
 * Adapts a photo deck source into a suspending card loader for a neighbouring place, choosing the
 * source only when it is called.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.State
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistGpsStill

private class NeighbourDeckCardsAlt(
  private val currentSource: State<WishlistPhotoDeckSource>,
) : suspend (WishlistPlaceDto) -> List<WishlistGpsStill> {
  override suspend fun invoke(place: WishlistPlaceDto) = currentSource.value.deckCards(place)
}
