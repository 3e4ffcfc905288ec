package com.sysatra.feature.wishlist.domain

/**
 * "Your photos were here" hit counts for one home wishlist item.
 *
 * Collection places are skipped. A place directly bound through [signals]
 * ([WishlistPhotoSignals.isBound]) counts as visited; any other place counts as possibly
 * when a free still matches its area and is not rejected for it.
 *
 * Free stills are taken from [stills] via [WishlistPhotoSignals.freeStills], given the
 * non-blank POI ids of the city-scoped places.
 */
fun wishlistHitCounts(
    places: List<WishlistScorePlace>,
    listCategory: String,
    stills: List<WishlistGpsStill>,
    signals: WishlistPhotoSignals = WishlistPhotoSignals.Empty,
): WishlistHitCounts {
    // Blank POI ids are dropped before the set is handed to freeStills.
    val cityPoiIds = places.filter { it.scope == "city" }
        .map { it.poiId }
        .filter { it.isNotBlank() }
        .toSet()
    val freeStills = signals.freeStills(stills, cityPoiIds)
    // Built once over the free stills and shared by every place's match check below.
    val anchorIndex = WishlistAnchorIndex(freeStills)
    var visited = 0
    var possibly = 0
    for (place in places) {
        // Collection places add to neither count.
        if (place.kind == "collection") continue

        // A bound place skips the area match, so it is never counted as both visited and possibly.
        if (signals.isBound(place.poiId)) {
            visited++
            continue
        }
        // Passing this place's rejections means a match on stills rejected for it alone adds
        // nothing.
        if (wishlistHasUnrejectedMatch(
                place.scope,
                place.cityQid,
                place.points,
                place.radiusOverrideM,
                place.placeType,
                listCategory,
                freeStills,
                anchorIndex,
                signals.rejected(place.poiId),
            )
        ) {
            possibly++
        }
    }
    return WishlistHitCounts(visited, possibly)
}

/**
 * Visit copy for a place: both counts when both are positive, otherwise the positive one.
 * Null when neither is positive.
 */
fun wishlistVisitSummary(visited: Int, possibly: Int): WishlistVisitSummary? = when {
    visited > 0 && possibly > 0 -> WishlistVisitSummary.Both(visited, possibly)
    visited > 0 -> WishlistVisitSummary.Visited(visited)
    possibly > 0 -> WishlistVisitSummary.Possibly(possibly)
    else -> null
}

/**
 * Shelf tile's progress line: a "{visited}/{total}" fraction when there are visits and a
 * positive [total], otherwise the possibly count when positive, otherwise null.
 */
fun wishlistCardProgress(visited: Int, possibly: Int, total: Int): WishlistCardProgress? = when {
    // Visits with a total of 0 fall through: visited 2, possibly 3, total 0 gives Possibly(3).
    visited > 0 && total > 0 -> WishlistCardProgress.VisitedFraction(visited, total)
    possibly > 0 -> WishlistCardProgress.Possibly(possibly)
    else -> null
}

/**
 * Recommendation picker order: hit items first, then more possibly hits, then more visited
 * hits; ties keep the input order.
 */
fun <T> rankWishlistRecommendations(
    items: List<T>,
    idOf: (T) -> String,
    counts: Map<String, WishlistHitCounts>,
): List<T> {
    // Items missing from counts rank as no hit with zero counts.
    fun T.hasHit() = counts[idOf(this)]?.hasHit == true
    fun T.possibly() = counts[idOf(this)]?.possibly ?: 0
    fun T.visited() = counts[idOf(this)]?.visited ?: 0
    // The index tiebreak keeps input order for equal counts. Possibly outranks visited: (possibly
    // 1, visited 0) sorts before (possibly 0, visited 3).
    return items.withIndex()
        .sortedWith(compareByDescending<IndexedValue<T>> { it.value.hasHit() }
            .thenByDescending { it.value.possibly() }
            .thenByDescending { it.value.visited() }
            .thenBy { it.index })
        .map { it.value }
}
