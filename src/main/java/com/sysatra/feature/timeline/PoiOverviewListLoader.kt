/*
 * Builds the two lists of a place overview from timeline photos: confirmed entries from user
 * places and their asset bindings, and unconfirmed entries from dense cells of geotagged photos
 * not bound to any of the given places. load runs the confirmed pass first because the unconfirmed
 * pass needs its bound media ids and lowercase names to skip photos, cells and labels already
 * covered. filterItems then merges or picks a list and narrows it by search text. The object keeps
 * no state between calls.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.GeocodingCacheEntity
import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.database.Geohash
import com.sysatra.core.database.SessionAssetPlaceEntity
import com.sysatra.core.database.UserPlaceEntity

object PoiOverviewListLoader {
    fun load(
        photos: List<TimelinePhoto>,
        userPlaces: List<UserPlaceEntity>,
        bindings: List<SessionAssetPlaceEntity>,
        geoByGrid: Map<String, GeocodingCacheEntity>,
        localities: Map<Long, String> = emptyMap(),
    ): Pair<List<PoiOverviewItem>, List<PoiOverviewItem>> {
        val photosById = photos.associateBy { it.id }
        val confirmed = loadConfirmed(photosById, userPlaces, bindings)
        // Taken from bindings rather than from confirmed items, so it also holds ids with no
        // loaded photo and ids bound to places skipped for a blank name; those photos still stay
        // out of the clusters.
        val confirmedMediaIds = mediaIdsForConfirmed(userPlaces, bindings)
        // A confirmed item's searchQuery is the trimmed display name, so these keys match the
        // trim-then-lowercase keys used in coveredGeohashes.
        val confirmedNameKeys = confirmed.map { it.searchQuery.lowercase() }.toSet()
        val unconfirmed =
            loadUnconfirmed(
                photos = photos,
                userPlaces = userPlaces,
                geoByGrid = geoByGrid,
                localities = localities,
                confirmedMediaIds = confirmedMediaIds,
                confirmedNameKeys = confirmedNameKeys,
            )
        return confirmed to unconfirmed
    }

    fun pendingUnconfirmedCount(
        confirmed: List<PoiOverviewItem>,
        unconfirmed: List<PoiOverviewItem>,
    ): Int = TimelineSearchDiscoveryBadgePolicy.nearbyPhotoBadgeCount(unconfirmed.size)

    fun filterItems(
        confirmed: List<PoiOverviewItem>,
        unconfirmed: List<PoiOverviewItem>,
        filter: PoiOverviewFilter,
        searchText: String,
    ): List<PoiOverviewItem> {
        val base =
            when (filter) {
                // Confirmed items keep their user-place order and come first; only the unconfirmed
                // part is sorted newest first.
                PoiOverviewFilter.All -> confirmed + unconfirmed.sortedByDescending { it.lastTakenMillis }
                PoiOverviewFilter.Confirmed -> confirmed
                PoiOverviewFilter.Unconfirmed -> unconfirmed.sortedByDescending { it.lastTakenMillis }
            }
        val q = searchText.trim()
        // Whitespace-only search text counts as no search. Matching is a case-insensitive
        // substring test on displayName, so for unconfirmed items the suffix added in
        // unconfirmedItem is matched too.
        if (q.isEmpty()) return base
        return base.filter { it.displayName.contains(q, ignoreCase = true) }
    }

    private fun loadConfirmed(
        photosById: Map<Long, TimelinePhoto>,
        userPlaces: List<UserPlaceEntity>,
        bindings: List<SessionAssetPlaceEntity>,
    ): List<PoiOverviewItem> {
        // A place with no bindings still joins its name group and can supply its coordinates.
        val bindingsByPlace = bindings.groupBy { it.userPlaceId }
        // User places sharing the same normalized name are merged into one entry.
        val byName = linkedMapOf<String, MutableConfirmed>()
        for (place in userPlaces) {
            val key = place.displayName.trim().lowercase()
            if (key.isEmpty()) continue
            val pb = bindingsByPlace[place.id].orEmpty()
            // assetRef values that do not parse as Long are dropped.
            val mediaIds = pb.mapNotNull { it.assetRef.toLongOrNull() }.distinct()
            // Bound ids with no photo in the input stay in mediaIds but add no photo.
            val bindingPhotos = mediaIds.mapNotNull { photosById[it] }
            byName
                .getOrPut(key) { MutableConfirmed(displayName = place.displayName.trim()) }
                .apply {
                    this.mediaIds += mediaIds
                    this.photos += bindingPhotos
                    // The first non-null value of each axis wins in userPlaces order, so latitude
                    // and longitude can come from different merged places.
                    if (latitude == null) latitude = place.latitude
                    if (longitude == null) longitude = place.longitude
                }
        }
        return byName.values.mapNotNull { group ->
            val count = maxOf(group.photos.distinctBy { it.id }.size, group.mediaIds.size)
            // A group with no parseable binding is dropped even if its place has coordinates.
            if (count <= 0) return@mapNotNull null
            val latestPhoto = group.photos.maxByOrNull { it.dateTakenMillis }
            // Only ids with a loaded photo, so this can be shorter than photoCount.
            val mediaIds = group.photos.map { it.id }.distinct()
            val anchor = confirmedAnchor(group.photos, group.latitude, group.longitude)
            // The search runs over every input photo minus this group's own, so it can return
            // photos bound to other confirmed places.
            val nearby =
                anchor?.let { (lat, lng) ->
                    nearbyIdsAround(
                        latitude = lat,
                        longitude = lng,
                        searchPool = photosById.values.toList(),
                        exclude = mediaIds.toSet(),
                    )
                } ?: emptyList()
            PoiOverviewItem(
                id = "confirmed:${group.displayName.lowercase()}",
                displayName = group.displayName,
                photoCount = count,
                lastTakenMillis = latestPhoto?.dateTakenMillis ?: 0L,
                isConfirmed = true,
                thumbnailUri = latestPhoto?.uri,
                searchQuery = group.displayName,
                centerLatitude = anchor?.first ?: latestPhoto?.latitude ?: group.latitude,
                centerLongitude = anchor?.second ?: latestPhoto?.longitude ?: group.longitude,
                boundMediaIds = mediaIds,
                nearbyMediaIds = nearby,
                nearbyPhotoCount = nearby.size,
            )
        }
    }

    private fun confirmedAnchor(
        photos: List<TimelinePhoto>,
        placeLatitude: Double?,
        placeLongitude: Double?,
    ): Pair<Double, Double>? {
        // The first photo in binding order that has both coordinates; a photo with only one is
        // skipped.
        val fromPhoto =
            photos
                .firstOrNull { it.latitude != null && it.longitude != null }
                ?.let { it.latitude!! to it.longitude!! }
        if (fromPhoto != null) return fromPhoto
        // Place coordinates are used only as a complete pair.
        if (placeLatitude != null && placeLongitude != null) {
            return placeLatitude to placeLongitude
        }
        return null
    }

    private fun loadUnconfirmed(
        photos: List<TimelinePhoto>,
        userPlaces: List<UserPlaceEntity>,
        geoByGrid: Map<String, GeocodingCacheEntity>,
        localities: Map<Long, String>,
        confirmedMediaIds: Set<Long>,
        confirmedNameKeys: Set<String>,
    ): List<PoiOverviewItem> {
        // Computed before clustering so that a whole cell holding a bound photo or a confirmed
        // place's location is suppressed, not only the bound photos in it.
        val coveredGeohashes =
            coveredGeohashes(
                photos = photos,
                userPlaces = userPlaces,
                confirmedMediaIds = confirmedMediaIds,
                confirmedNameKeys = confirmedNameKeys,
            )
        // Geotagged photos not bound to a confirmed place, grouped by 7-character geohash cell.
        val clusters = linkedMapOf<String, MutableList<TimelinePhoto>>()
        for (photo in photos) {
            // Bound photos and photos missing either coordinate never reach a cluster.
            if (photo.id in confirmedMediaIds) continue
            val lat = photo.latitude ?: continue
            val lng = photo.longitude ?: continue
            val hash = Geohash.encode(lat, lng, precision = 7)
            clusters.getOrPut(hash) { mutableListOf() }.add(photo)
        }
        return clusters.mapNotNull { (geohash, clusterPhotos) ->
            if (clusterPhotos.size < 5) return@mapNotNull null
            if (geohash in coveredGeohashes) return@mapNotNull null
            val center = Geohash.decodeCenter(geohash)
            val displayName = clusterLabel(center, clusterPhotos, geoByGrid, localities)
            // Checked against the bare label before the suffix is added, so a cluster named like a
            // confirmed place is dropped whatever its case.
            if (displayName.lowercase() in confirmedNameKeys) return@mapNotNull null
            unconfirmedItem(
                geohash = geohash,
                label = displayName,
                center = center,
                clusterPhotos = clusterPhotos,
                searchPool = photos,
            )
        }
    }

    private fun clusterLabel(
        center: Pair<Double, Double>,
        clusterPhotos: List<TimelinePhoto>,
        geoByGrid: Map<String, GeocodingCacheEntity>,
        localities: Map<Long, String>,
    ): String {
        // The label is looked up by the grid key of the cell's center, not of any photo in it.
        val gridKey = GeocodingGridKey.key(center.first, center.second)
        val fromLocation =
            PlaceClusterLabeler.clusterDisplayName(
                legacyPlaceName = null,
                geo = geoByGrid[gridKey],
            )
        if (fromLocation != null) return fromLocation
        // maxBy throws on an empty list; clusters reaching here hold at least 5 photos.
        val latest = clusterPhotos.maxBy { it.dateTakenMillis }
        // Falls back to the newest photo's locality, then to a fixed label when that gives null.
        return TimelineSearchDiscoveryCatalog.discoveryPlaceLabel(localities[latest.id].orEmpty())
            ?: "未知地点"
    }

    private fun unconfirmedItem(
        geohash: String,
        label: String,
        center: Pair<Double, Double>,
        clusterPhotos: List<TimelinePhoto>,
        searchPool: List<TimelinePhoto>,
    ): PoiOverviewItem {
        val latest = clusterPhotos.maxBy { it.dateTakenMillis }
        // The search pool is every input photo, bound ones included.
        val nearby = TimelineSearchEngine.searchNearby(center.first, center.second, searchPool)
        return PoiOverviewItem(
            id = "unconfirmed:$geohash",
            displayName = "${label}附近",
            photoCount = nearby.records.size.takeIf { it >= 5 } ?: clusterPhotos.size,
            lastTakenMillis = latest.dateTakenMillis,
            isConfirmed = false,
            thumbnailUri = latest.uri,
            searchQuery = label,
            centerLatitude = center.first,
            centerLongitude = center.second,
            nearbyMediaIds = nearby.records.map { it.id },
        )
    }

    /**
     * Excluded ids are removed after the search, so the result can be shorter than the search's
     * record list.
     */
    private fun nearbyIdsAround(
        latitude: Double,
        longitude: Double,
        searchPool: List<TimelinePhoto>,
        exclude: Set<Long>,
    ): List<Long> = TimelineSearchEngine
        .searchNearby(latitude, longitude, searchPool)
        .records
        .map { it.id }
        .filter { it !in exclude }

    private fun coveredGeohashes(
        photos: List<TimelinePhoto>,
        userPlaces: List<UserPlaceEntity>,
        confirmedMediaIds: Set<Long>,
        confirmedNameKeys: Set<String>,
    ): Set<String> {
        val covered = mutableSetOf<String>()
        // Cells holding any photo whose id is among the bound ids.
        photos.forEach { photo ->
            if (photo.id !in confirmedMediaIds) return@forEach
            val lat = photo.latitude ?: return@forEach
            val lng = photo.longitude ?: return@forEach
            covered += Geohash.encode(lat, lng, precision = 7)
        }
        userPlaces.forEach { place ->
            val key = place.displayName.trim().lowercase()
            // Only places whose name group produced a confirmed item add their cell, since groups
            // with no counted photos never reach confirmedNameKeys.
            if (key.isEmpty() || key !in confirmedNameKeys) return@forEach
            val lat = place.latitude ?: return@forEach
            val lng = place.longitude ?: return@forEach
            covered += Geohash.encode(lat, lng, precision = 7)
        }
        return covered
    }

    private fun mediaIdsForConfirmed(
        userPlaces: List<UserPlaceEntity>,
        bindings: List<SessionAssetPlaceEntity>,
    ): Set<Long> {
        // Bindings that point at a place not in userPlaces are ignored.
        val placeIds = userPlaces.map { it.id }.toSet()
        return bindings
            .filter { it.userPlaceId in placeIds }
            .mapNotNull { it.assetRef.toLongOrNull() }
            .toSet()
    }

    /**
     * Mutable accumulator for one name group in loadConfirmed. mediaIds is an insertion-ordered
     * set that removes duplicates across merged places, while photos may hold repeats.
     */
    private class MutableConfirmed(
        val displayName: String,
        val mediaIds: MutableSet<Long> = linkedSetOf(),
        val photos: MutableList<TimelinePhoto> = mutableListOf(),
        var latitude: Double? = null,
        var longitude: Double? = null,
    )
}
