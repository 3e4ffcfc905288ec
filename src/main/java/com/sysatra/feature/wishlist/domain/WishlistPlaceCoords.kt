package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlacesBatchItemDto
import com.sysatra.core.model.WishlistPlacesBatchPlaceDto

/** Recommendations pool freshness TTL. */
const val WISHLIST_RECOMMENDATION_CACHE_TTL_MS: Long = 5 * 60_000L

/** Maximum number of entries in the place-coords cache. */
const val WISHLIST_PLACE_COORDS_MAX_ENTRIES: Int = 400

/** Coords freshness TTL. */
const val WISHLIST_PLACE_COORDS_TTL_MS: Long = 5 * 60_000L

/** A stored recommendations pool is reusable only for the SAME account and only inside the TTL. A blank
 *  account, a different stored account or a non-positive stored time is a miss. */
fun wishlistRecommendationPoolFresh(
    storedAccount: String,
    storedAtMillis: Long,
    nowMillis: Long,
    account: String,
    ttlMs: Long = WISHLIST_RECOMMENDATION_CACHE_TTL_MS,
): Boolean {
    // Only the caller's account is trimmed, so the stored account must already be trimmed: stored
    // "a" matches " a ".
    if (account.isBlank() || storedAccount != account.trim()) return false
    if (storedAtMillis <= 0L) return false
    // Inclusive: a pool stored exactly 300,000 ms ago is still fresh, and a future stored time
    // also counts.
    return nowMillis - storedAtMillis <= ttlMs
}

/**
 * Fold one batch response into the per-wishlist cache, indexing `items` by `wishlistId`: an unchanged id
 * reuses [storedPlaces] (empty if nothing is stored), a changed id takes the response's places, and an id
 * the response omitted maps to an empty list. Pure, no I/O.
 */
fun wishlistMergePlaceCoordBatch(
    requestedIds: List<String>,
    storedPlaces: Map<String, List<WishlistPlacesBatchPlaceDto>>,
    items: List<WishlistPlacesBatchItemDto>,
): Map<String, List<WishlistPlacesBatchPlaceDto>> {
    // For duplicate wishlistIds the last item wins.
    val byId = items.associateBy { it.wishlistId }
    // Keys are exactly requestedIds, so items for ids not requested are dropped.
    return requestedIds.associateWith { id ->
        val item = byId[id] ?: return@associateWith emptyList()
        when {
            !item.changed -> storedPlaces[id] ?: emptyList()
            else -> item.places
        }
    }
}
