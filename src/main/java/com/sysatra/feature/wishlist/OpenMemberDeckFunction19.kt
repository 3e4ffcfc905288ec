/*
 * Binds five context values for openMemberDeck, including a coroutine scope and a nullable deck
 * launch state, so it can be passed as a callback that takes a place, a member and a deck mode.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistCollectionMember
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPlaceVisit

import kotlinx.coroutines.CoroutineScope

internal class OpenMemberDeckFunction19(
    private val visits: Map<String, WishlistPlaceVisit>,
    private val deckSource: WishlistPhotoDeckSource,
    private val shownRows: List<WishlistPlaceDto>,
    private val deckScope: CoroutineScope,
    private val deckLaunchState: MutableState<DeckLaunch?>,
) : (WishlistPlaceDto, WishlistCollectionMember, WishlistPhotoDeckMode) -> Unit {
    override fun invoke(place: WishlistPlaceDto, member: WishlistCollectionMember, mode: WishlistPhotoDeckMode) {
        // The five captured values come first, then the three call arguments, in the helper's
        // parameter order.
        openMemberDeck(visits, deckSource, shownRows, deckScope, deckLaunchState, place, member, mode)
    }
}
