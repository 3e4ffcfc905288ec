/*
 * Caches the last drawn route plan for up to four wishlists, valid only while the fingerprint
 * matches; recall and store mark an id newest, and store evicts the oldest beyond the limit.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistRouteDrawPlan

/** Zapamiętuje ostatnio narysowany kształt trasy per lista. */
object WishlistRouteCache {
    private const val MAX = 4

    private data class Slot(val fingerprint: String, val plan: WishlistRouteDrawPlan?)
    private val order = ArrayDeque<String>()
    private val entries = HashMap<String, Slot>()

    fun recall(wishlistId: String, fingerprint: String): WishlistRouteDrawPlan? {
        val slot = entries[wishlistId] ?: return null
        if (slot.fingerprint != fingerprint) return null
        touch(wishlistId)
        return slot.plan
    }

    /**
     * Tells a cached null plan apart from a miss, which recall cannot.
     */
    fun holds(wishlistId: String, fingerprint: String): Boolean =
        entries[wishlistId]?.fingerprint == fingerprint

    fun store(wishlistId: String, fingerprint: String, plan: WishlistRouteDrawPlan?) {
        entries[wishlistId] = Slot(fingerprint, plan)
        touch(wishlistId)
        while (order.size > MAX) {
            // A fifth id evicts whichever was least recently recalled or stored.
            val old = order.removeFirst()
            entries.remove(old)
        }
    }

    private fun touch(wishlistId: String) {
        order.remove(wishlistId)
        order.addLast(wishlistId)
    }
}
