package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto

/**
 * The summary a list row held when it opened a wishlist, kept so the detail can start from it
 * (e.g. prefetch the route) before its own request returns. Keeps the latest few only.
 */
object WishlistDetailSeedStore {
    private const val MAX_SEEDS = 32
    private val seeds = LinkedHashMap<String, WishlistSummaryDto>()

    @Synchronized
    fun remember(item: WishlistSummaryDto) {
        seeds.remove(item.id)
        seeds[item.id] = item
        while (seeds.size > MAX_SEEDS) seeds.remove(seeds.keys.first())
    }

    @Synchronized
    fun peek(id: String): WishlistSummaryDto? = seeds[id]
}
