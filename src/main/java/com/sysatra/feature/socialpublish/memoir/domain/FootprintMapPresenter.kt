package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Pure transform from memory clusters to footprint map stops. Only cities
 * with a known coordinate become stops (no guessing), ordered chronologically
 * by first visit.
 */
object FootprintMapPresenter {

    /**
     * Clusters without a center coordinate are dropped before sorting. sortedBy is stable, so
     * equal first-visit times keep cluster order.
     */
    fun stops(from: List<MemoryCityCluster>): List<FootprintCityStop> =
        from.mapNotNull { cluster ->
            val coordinate = cluster.centerCoordinate ?: return@mapNotNull null
            // The representative is the first photo ref, or null when there are none. The count
            // sums refs across all visits.
            FootprintCityStop(
                cityKey = cluster.cityKey,
                cityName = cluster.cityName,
                coordinate = coordinate,
                firstVisitMillis = cluster.firstVisitMillis,
                representativeRef = cluster.representativePhotoRefs.firstOrNull(),
                photoCount = cluster.visits.sumOf { it.photoRefs.size },
            )
        }.sortedBy { it.firstVisitMillis }
}
