/*
 * Follows or unfollows according to the item's current isFollowing flag, and sends failures to
 * presentFailure.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto

/// 关注或取消关注此愿望单；失败时交给 presentFailure。
internal suspend fun toggleFollowRequest(item: WishlistSummaryDto, model: WishlistDiscoverViewModel) {
    try {
        if (item.isFollowing) model.mutations.unfollow(item.id) else model.mutations.follow(item.id)
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine still stops; any other throwable is shown
        // instead of propagating.
        if (e is kotlin.coroutines.cancellation.CancellationException) throw e
        model.presentFailure(e)
    }
}
