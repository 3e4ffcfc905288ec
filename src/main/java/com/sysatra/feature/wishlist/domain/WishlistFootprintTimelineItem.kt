/*
 * Wraps either a located cluster or an unlocated day as one timeline entry, exposing a shared id
 * and a sort time taken from the wrapped item's first capture.
 */
package com.sysatra.feature.wishlist.domain

sealed interface WishlistFootprintTimelineItem {
    val id: String
    val timeMillis: Long

    data class Station(val cluster: WishlistFootprintCluster) : WishlistFootprintTimelineItem {
        override val id: String get() = cluster.id
        override val timeMillis: Long get() = cluster.firstTakenAtMillis
    }

    data class Day(val day: WishlistFootprintUnlocatedDay) : WishlistFootprintTimelineItem {
        override val id: String get() = day.id
        override val timeMillis: Long get() = day.firstTakenAtMillis
    }
}
