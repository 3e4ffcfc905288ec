/*
 * Suspends while collecting follow changes, passing each one to a FollowChangeCollector.
 */
package com.sysatra.feature.wishlist

/** 持续收集关注变更。 */
internal suspend fun collectFollowChanges(changes: WishlistChanges, model: WishlistDiscoverViewModel) {
    changes.follow.collect(FollowChangeCollector(model))
}
