package com.sysatra.feature.wishlist.domain

/**
 * A [visit] labelled with its city; ordered by the visit's start time.
 */
data class WishlistFootprintVisitRow(
    val cityKey: String,
    val cityName: String,
    val visit: WishlistFootprintVisit,
    val representativeRefs: List<String>,
) {
    val id: String get() = visit.id
    /**
     * Rows order by the visit's start time, not its end.
     */
    val orderMillis: Long get() = visit.startMillis
}
