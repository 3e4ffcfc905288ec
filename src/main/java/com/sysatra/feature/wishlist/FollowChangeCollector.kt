/*
 * Applies each follow change to both the shelf and the unfiltered copy, then re-presents.
 */
package com.sysatra.feature.wishlist

import kotlinx.coroutines.flow.FlowCollector

/// 别处的关注变更：更新本地副本后重新呈现。
internal class FollowChangeCollector(private val model: WishlistDiscoverViewModel) :
    FlowCollector<WishlistFollowChange> {
    override suspend fun emit(change: WishlistFollowChange) {
        // Both copies are updated before present(), so they agree with each other when rendering.
        model.shelf = model.shelf.withFollowing(change)
        model.unfiltered = model.unfiltered.withFollowing(change)
        model.present()
    }
}
