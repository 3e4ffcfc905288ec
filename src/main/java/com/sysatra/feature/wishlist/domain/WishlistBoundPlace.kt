package com.sysatra.feature.wishlist.domain

/**
 * A wishlist item's confirmed bound place.
 */
data class WishlistBoundPlace(
    val poiKey: String,
    val displayName: String,
    val confirmedAtMillis: Long,
)

/** Bound places whose name contains the trimmed query, ignoring case; all of them for a blank query. */
fun wishlistFilterBoundPlaces(places: List<WishlistBoundPlace>, query: String): List<WishlistBoundPlace> {
    val keyword = query.trim()
    if (keyword.isEmpty()) return places
    return places.filter { it.displayName.contains(keyword, ignoreCase = true) }
}

/** One bound place per poiKey, dated by its newest link, newest first. */
fun wishlistRecentBoundPlaces(links: List<WishlistBoundPlaceLink>): List<WishlistBoundPlace> =
    links.groupBy { it.poiKey }
        .map { (poiKey, group) ->
            val newest = group.maxBy { it.createdAtMillis }
            WishlistBoundPlace(
                poiKey = poiKey,
                displayName = newest.displayName,
                confirmedAtMillis = newest.createdAtMillis,
            )
        }
        .sortedByDescending { it.confirmedAtMillis }
