package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPoiCommunitySliceDto

/**
 * Memoizes member wishlist community facts for the visible POI id set.
 *
 * Recomposition with the **same** visible list re-requests **nothing**; a **changed** id set
 * fetches only the ids not already in the fact map or in flight. [reset] clears the map and bumps
 * [requestVersion] so an older in-flight response cannot write facts for a **different**
 * wishlist after a rebinding.
 */
class WishlistMemberCommunitySession {
    private var lastVisible: List<String>? = null
    private val _communityFacts =
        mutableMapOf<String, WishlistPoiCommunitySliceDto>()
    private val inFlight = HashSet<String>()
    /**
     * Epoch token that only ever increases. finish compares against it to discard stale responses.
     */
    private var requestVersion = 0

    fun reset() {
        requestVersion += 1
        // Clearing inFlight lets the new wishlist refetch ids that stale requests were still
        // holding.
        inFlight.clear()
        _communityFacts.clear()
        // Forgetting lastVisible makes the same list after reset fetch again.
        lastVisible = null
    }

    /**
     * Registers a visible POI-id snapshot and returns token plus server query ids.
     *
     * Returns an empty id list when this exact visible list was already processed or
     * when every visible POI is already memoized/in-flight.
     */
    fun begin(visible: List<String>): Pair<Int, List<String>> {
        // Equality is order-sensitive, so a reordered list passes through. It still only yields
        // ids neither memoized nor in flight.
        if (visible == lastVisible) return requestVersion to emptyList()
        lastVisible = visible
        val ids =
            wishlistMemberCommunityIdsToFetch(
                visible,
                _communityFacts.keys,
                inFlight,
            )
        inFlight.addAll(ids)
        return requestVersion to ids
    }

    /**
     * Applies one fetch result for [startedEpoch]; no-op when the wishlist was reset underneath.
     * Clears in-flight only for ids in [attempted].
     */
    fun finish(
        startedEpoch: Int,
        loaded: List<WishlistPoiCommunitySliceDto>,
        attempted: Set<String>,
    ) {
        // A stale response leaves inFlight alone, since reset already cleared it.
        if (startedEpoch != requestVersion) return
        // Ids that were attempted but missing from loaded leave inFlight without entering the map,
        // so a later changed list requests them again.
        inFlight.removeAll(attempted)
        // Slices with an empty poiId are dropped. When a poiId repeats, the last slice wins.
        loaded.forEach { slice ->
            if (slice.poiId.isNotEmpty()) _communityFacts[slice.poiId] = slice
        }
    }

    /** Copy for Compose — recomposition does not keep a live reference to internal state. */
    fun snapshot(): Map<String, WishlistPoiCommunitySliceDto> = _communityFacts.toMap()
}
