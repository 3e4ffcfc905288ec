/*
 * On each emission, whose Int value is ignored, reloads the blocked ids and strips excluded ids
 * from deferred and shown recommendations. It then re-presents the shelf from the pool when the
 * view model is idle.
 */
package com.sysatra.feature.wishlist

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class BlockedIdsCollector(
    private val viewModel: WishlistHomeViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.blocked = viewModel.notInterested.wishlistIds()
        val snapshot = viewModel._uiState.value
        // The exclusion set is built from mine, followed and the freshly loaded blocked ids.
        val resident = recommendationExcludedIds(snapshot.mine, snapshot.followed, viewModel.blocked)
        viewModel.deferredRecommended = viewModel.deferredRecommended.filter { it.id !in resident }
        viewModel._uiState.update { s ->
            s.copy(recommended = s.recommended.filter { it.id !in resident }, hasNotInterested = viewModel.blocked.isNotEmpty())
        }
        // These checks read the snapshot taken before the update. The filtering above has already
        // run even when this returns early.
        if (viewModel.reloadInFlight || !snapshot.settled || viewModel.recommendationPool.isEmpty()) return
        viewModel.tailBusy = false
        // A new generation invalidates any shelf still being presented.
        val generation = ++viewModel.shelfGeneration
        // Setting this before presentShelf makes a concurrent emission stop at the check above.
        viewModel.reloadInFlight = true
        viewModel.presentShelf(viewModel.recommendationPool, snapshot.mine, snapshot.followed, generation)
    }
}
