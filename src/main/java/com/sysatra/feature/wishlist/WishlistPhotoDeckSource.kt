/*
 * Declares what a wishlist row and its photo deck need: cards for a place, persisting a deck
 * effect (optionally as an undo with ids to restore), handling deleted media ids, and a signal
 * when the deck closes.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckEffect

/**
 * Wishlist row/deck reads + deck persistence.
 */
interface WishlistPhotoDeckSource {
    suspend fun rowEntryCards(
        place: WishlistPlaceDto,
        snapshot: List<WishlistGpsStill>,
        unbound: Boolean,
    ): List<WishlistGpsStill>

    suspend fun deckCards(place: WishlistPlaceDto): List<WishlistGpsStill>
    suspend fun persistDeckEffect(
        place: WishlistPlaceDto,
        effect: WishlistPhotoDeckEffect,
        undoing: Boolean = false,
        restoreIds: Set<String> = emptySet(),
    ): Set<String>
    suspend fun deckPhotosDeleted(mediaIds: List<Long>, confirmed: Boolean): List<Long>
    fun deckClosed()
}
