/*
 * Gathers, from local storage only, what the wishlist footprint view needs: the cities in the
 * timeline snapshot, hidden media ids, per-city representative overrides, unlocated assets,
 * stills, a pending-geocoding count and a map from ref to URI. load reads the snapshot first,
 * because the city refs it yields decide which extra media rows to look up for URIs. peekCities
 * turns only an already cached snapshot into cities and does not suspend; when no snapshot is
 * cached it returns null.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.WishlistPhotoLinkEntity
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.wishlist.domain.WishlistFootprintCitySource
import com.sysatra.feature.wishlist.domain.WishlistFootprintUnlocatedAsset

import javax.inject.Inject
import javax.inject.Singleton

/** 从足迹快照加载足迹城市与心愿脚印所需素材（本地，不触网）。 */
@Singleton
class WishlistFromFootprintLoader @Inject constructor(
    private val database: SysaTraDatabase,
    private val footprint: WishlistLocalFootprint,
    private val timeline: MemoryTimelineStore,
) {
    /** 同步拿当前已缓存的足迹城市（可能为 null）。 */
    fun peekCities(): List<WishlistFootprintCitySource>? =
        timeline.peekFootprintSnapshot()?.let { wishlistFootprintCities(it) }

    /** 异步读 DB 组装完整素材。 */
    suspend fun load(): WishlistFootprintLibrary {
        val snap = timeline.snapshotForFootprint()
        val cities = wishlistFootprintCities(snap)

        val hiddenIds = database.localAssetDao().getHiddenMediaIds()
            .map { it.toString() }
            .toSet()
        // Each override row's refsJson is parsed into a ref list, and a malformed value becomes an
        // empty list instead of failing the load.
        val overrides = database.cityRepresentativeOverrideDao().getAll()
            .associate { it.cityKey to wishlistFootprintStringList(it.refsJson) }

        val unlocatedRows = database.localAssetDao().listWishlistUnlocatedAssets()
        // The URI map is seeded from the unlocated rows, and later sources only fill ids that are
        // still missing, so precedence runs: unlocated rows, then DB lookups, then stills.
        val mediaUris = unlocatedRows.associate { it.mediaId.toString() to it.uri }.toMutableMap()
        // The collected refs include city representatives, every visit photo and each visit
        // representative, so duplicates are expected.
        val footprintRefs = buildList {
            cities.forEach { c ->
                addAll(c.representativeRefs)
                c.visits.forEach { v ->
                    addAll(v.photoRefs)
                    add(v.representativeRef)
                }
            }
        }
        // Only refs that parse as Long count as media ids, e.g. ["42","42","abc"] gives [42]; a
        // non-numeric ref can get a URI only from a still with the same id.
        val longIds = footprintRefs.mapNotNull { it.toLongOrNull() }.distinct()
        // Skips the DB query when no numeric ref exists.
        if (longIds.isNotEmpty()) {
            database.localAssetDao().getByMediaIds(longIds).forEach { entity ->
                mediaUris.putIfAbsent(entity.mediaId.toString(), entity.uri)
            }
        }
        val stills = footprint.stills()
        stills.forEach { still ->
            if (still.uri.isNotEmpty()) mediaUris.putIfAbsent(still.id, still.uri)
        }

        val unlocated = unlocatedRows.map { row ->
            WishlistFootprintUnlocatedAsset(
                id = row.mediaId.toString(),
                takenAtMillis = row.dateTakenMillis,
                isVideo = row.isVideo,
                durationSeconds = row.durationMs / 1000.0,
            )
        }
        val pendingGeo = database.localAssetDao().countMemoirPendingGeocoding(5)
        return WishlistFootprintLibrary(
            cities = cities,
            unlocated = unlocated,
            stills = stills,
            hiddenRefs = hiddenIds,
            overridesByCity = overrides,
            pendingGeocodingCount = pendingGeo,
            uris = mediaUris,
        )
    }

    /**
     * Reads the photo links directly and does not depend on load having run.
     */
    suspend fun photoLinks(): List<WishlistPhotoLinkEntity> =
        database.wishlistPhotoLinkDao().allLinks()
}
