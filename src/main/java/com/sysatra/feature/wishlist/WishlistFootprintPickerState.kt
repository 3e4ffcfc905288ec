/*
 * Holds picker state for one target: its media, station pins and an optional anchor coordinate.
 * Query, nearby, search-result, pending, loading and navigation fields default to empty, null or
 * false, and new states come from the data class copy.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistFootprintMedia
import com.sysatra.feature.wishlist.domain.WishlistFootprintNearbyRow
import com.sysatra.feature.wishlist.domain.WishlistFootprintPending
import com.sysatra.feature.wishlist.domain.WishlistFootprintPlace
import com.sysatra.feature.wishlist.domain.WishlistFootprintStationPin

data class WishlistFootprintPickerState(
    val targetId: String,
    val fallbackTitle: String,
    val media: List<WishlistFootprintMedia>,
    val stationPins: List<WishlistFootprintStationPin>,
    val anchorLatitude: Double?,
    val anchorLongitude: Double?,
    val showMap: Boolean = false,
    val query: String = "",
    val nearby: List<WishlistFootprintNearbyRow> = emptyList(),
    val searchResults: List<WishlistFootprintPlace> = emptyList(),
    val pending: WishlistFootprintPending? = null,
    val loadingNearby: Boolean = false,
    val searching: Boolean = false,
    val canPrevious: Boolean = false,
    val canNext: Boolean = false,
    val playingMediaId: String? = null,
) {
}
