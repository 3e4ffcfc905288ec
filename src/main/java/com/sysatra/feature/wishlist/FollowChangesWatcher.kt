/*
 * Calls reloadFollowedAndRecommended on every follow change, suspending while the flow is
 * collected.
 */
package com.sysatra.feature.wishlist

internal class FollowChangesWatcher(
    private val changes: WishlistChanges,
    private val viewModel: WishlistHomeViewModel,
) {
    suspend fun watch() {
        changes.follow.collect { viewModel.reloadFollowedAndRecommended() }
    }
}
