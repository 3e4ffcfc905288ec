/*
 * Loads every user place, place binding and geocoding cache row, then passes them with the current
 * search pool and locality list to PoiOverviewListLoader.load and returns its pair of lists.
 */
package com.sysatra.feature.timeline

internal class RefreshPoiOverviewSnapshot(private val model: TimelineSearchViewModel) {
    suspend operator fun invoke(): Pair<List<PoiOverviewItem>, List<PoiOverviewItem>> {
        val places = model.database.userPlaceDao().getAll()
        val placeAssets = model.database.sessionAssetPlaceDao().getAll()
        val geocodingRows = model.database.geocodingCacheDao().getAll()
        // Keyed by grid key; if two rows share a key, the later row wins.
        val geocodingMap = geocodingRows.associateBy { row -> row.gridKey }

        return PoiOverviewListLoader.load(
            photos = model.searchPool.value,
            userPlaces = places,
            bindings = placeAssets,
            geoByGrid = geocodingMap,
            localities = model.photoLocalityIndex.localities.value,
        )
    }
}
