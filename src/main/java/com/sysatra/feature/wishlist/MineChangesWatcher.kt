/*
 * Calls refresh(false) on each emission of changes.mine, suspending while the flow is collected.
 */
package com.sysatra.feature.wishlist

internal class MineChangesWatcher(
    private val changes: WishlistChanges,
    private val viewModel: WishlistHomeViewModel,
) {
    suspend fun watch() {
        changes.mine.collect { viewModel.refresh(false) }
    }
}
