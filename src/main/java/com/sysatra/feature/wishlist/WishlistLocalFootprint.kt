/*
 * Builds the wishlist's list of geotagged library items by joining local asset rows with resolved
 * geocoding cache entries on a grid key, then mapping each cached place to city QIDs. A background
 * collector bumps an epoch counter on each library-index batch event. stills() serves the memoized
 * list only while that counter is unchanged. A failed read returns an empty list that is never
 * memoized, and cancellation is rethrown.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.wishlistCitySample
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Wishlist primitives derived from the device-local library.
 *
 * [stills] is the geographic input set: every library row with GPS joined to any resolved cached
 * geocoding tuple, with its city mapped to QIDs via [cityIndexStore] when available.
 * [libraryEpoch] increments on every [LibraryIndexBatchEventBus] emission so the memoized
 * stills are re-read when the library changes.
 */
@Singleton
class WishlistLocalFootprint @Inject constructor(
    private val database: SysaTraDatabase,
    private val cityIndexStore: WishlistCityIndexStore,
    eventBus: LibraryIndexBatchEventBus,
) {
    /**
     * Ties a loaded list to the epoch it was read under, so a memo is served only while that epoch
     * is still current.
     */
    private data class StillMemo(val epoch: Int, val stills: List<WishlistGpsStill>)

    /** Increments on every library-index batch event. */
    private val libraryEpoch = AtomicInteger(0)
    /**
     * Null until the first successful read. It is replaced whole through set, never changed in
     * place.
     */
    private val stillMemo = AtomicReference<StillMemo?>(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        /**
         * The event payload is ignored; only the number of events matters, since any change
         * invalidates the memo.
         */
        scope.launch { eventBus.events.collect { libraryEpoch.incrementAndGet() } }
    }

    suspend fun stills(): List<WishlistGpsStill> {
        // Captured before reading so that an event arriving mid-read can be detected afterwards.
        val epoch = libraryEpoch.get()
        stillMemo.get()?.takeIf { it.epoch == epoch }?.let { return it.stills }
        val loaded = readStills() ?: return emptyList()
        // Caches only if no event arrived during the read. If epoch 3 was captured and an event
        // bumps it to 4, the list is still returned but not stored, so the next call reads again.
        if (libraryEpoch.get() == epoch) stillMemo.set(StillMemo(epoch, loaded))
        return loaded
    }

    private suspend fun readStills(): List<WishlistGpsStill>? =
        try {
            // Only resolved rows are kept; if two share a gridKey, associateBy keeps the last one.
            val geocodeByGrid = database.geocodingCacheDao().getAll()
                .filter { it.geocodingState == "resolved" }
                .associateBy { it.gridKey }
            val cityIndex = cityIndexStore.index
            // Rows missing latitude or longitude are dropped entirely.
            database.localAssetDao().listWishlistGpsStills().mapNotNull { row ->
                val latitude = row.latitude ?: return@mapNotNull null
                val longitude = row.longitude ?: return@mapNotNull null
                // Rows still appear with empty cityQids when their grid has no resolved entry, the
                // sample is null, or qidsFor yields null.
                val qids = geocodeByGrid[GeocodingGridKey.key(latitude, longitude)]?.let { cached ->
                    wishlistCitySample(
                        locality = cached.locality,
                        subAdministrativeArea = cached.subAdministrativeArea,
                        administrativeArea = cached.adminArea,
                        isoCountryCode = cached.isoCountryCode,
                        country = cached.country,
                    )?.let { sample -> cityIndex.qidsFor(sample) }
                }.orEmpty()
                WishlistGpsStill(
                    id = row.mediaId.toString(),
                    latitude = latitude,
                    longitude = longitude,
                    cityQids = qids,
                    uri = row.uri,
                    takenAtMillis = row.dateTakenMillis,
                    isVideo = row.isVideo,
                    durationMs = row.durationMs,
                    // Detached burst photos don't keep their burst group.
                    burstGroupId = row.burstGroupId?.takeIf { it.isNotBlank() && !row.burstDetached },
                    duplicateGroupId = row.duplicateGroupId?.takeIf { it.isNotBlank() },
                    isBurstRepresentative = row.isBurstRepresentative,
                    isDuplicateRepresentative = row.isDuplicateRepresentative,
                )
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the generic catch and
            // turned into an empty footprint.
            throw cancellation
        } catch (_: Exception) {
            // Any read failure yields no footprint.
            null
        }
}
