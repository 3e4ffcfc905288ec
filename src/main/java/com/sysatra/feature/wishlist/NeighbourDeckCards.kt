package com.sysatra.feature.wishlist

import androidx.compose.runtime.State
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistGpsStill

// Loads a neighbouring place's cards from whichever source is current at call time.
private class NeighbourDeckCards(
  private val currentSource: State<WishlistPhotoDeckSource>,
) : suspend (WishlistPlaceDto) -> List<WishlistGpsStill> {
  /**
   * Source is read once per call, so later swaps apply but a mid-load swap doesn't redirect this
   * call.
   */
  override suspend fun invoke(place: WishlistPlaceDto) = currentSource.value.deckCards(place)
}
