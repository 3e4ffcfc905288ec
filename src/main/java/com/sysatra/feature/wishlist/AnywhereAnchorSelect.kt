/*
 * A click handler, kept as a class implementing () -> Unit, that applies a search hint as the
 * query and then reselects the Anywhere anchor. It holds the caller's MutableState and
 * MutableIntState holders rather than their values, so each call writes into the same state the
 * screen reads. selectAnchor receives all of that state for the search and nearby updates.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.sysatra.feature.wishlist.domain.WishlistAddAnchor
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistGeoPoint
import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchHint
import kotlinx.coroutines.CoroutineScope

private class AnywhereAnchorSelect(
    private val hint: WishlistPlaceSearchHint,
    private val query: MutableState<String>,
    private val hasUserChosen: MutableState<Boolean>,
    private val anchor: MutableState<WishlistAddAnchor?>,
    private val searchTicket: MutableIntState,
    private val searching: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val candidates: MutableState<List<WishlistAddPlaceCandidate>>,
    private val hints: MutableState<List<WishlistPlaceSearchHint>>,
    private val scope: CoroutineScope,
    private val viewModel: WishlistDetailViewModel,
    private val device: MutableState<WishlistGeoPoint?>,
    private val unknown: String,
    private val errorMessage: MutableState<String>,
    private val nearby: MutableState<List<WishlistAddNearbyPlace>>,
    private val nearbyTicket: MutableIntState,
    private val nearbyLoading: MutableState<Boolean>,
    private val nearbyUnavailable: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This is written before selectAnchor runs, and selectAnchor is passed clearQuery = false,
        // so the hint's query stays in place as the anchor changes.
        query.value = hint.query
        // Records that the choice came from the user.
        hasUserChosen.value = true
        // The anchor is always Anywhere, whatever the hint holds.
        selectAnchor(
            anchor,
            searchTicket,
            searching,
            hasSearched,
            candidates,
            hints,
            query,
            scope,
            viewModel,
            device,
            unknown,
            errorMessage,
            nearby,
            nearbyTicket,
            nearbyLoading,
            nearbyUnavailable,
            WishlistAddAnchor.Anywhere,
            clearQuery = false,
        )
    }
}
