/*
 * Links the user's photos to wishlist places without manual input, either from place clusters
 * recorded in sessions or from GPS-tagged stills matched against a wishlist detail.
 * promoteSnapshots and applyDetail both go through promote, which reads session place hits,
 * optionally resolves their names to POI ids through the repository, and hands the resulting
 * matches to photoLinks.bindAuto. applyDetail then reads the link and reject tables again to
 * decide extra photo evidence. The name-to-id lookups are cached in memory, and identityMutex
 * guards every read or write of that cache.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.model.PoiIdentityItemRequest
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistPlacesBatchPlaceDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistNamedPoi
import com.sysatra.feature.wishlist.domain.WishlistSessionPlaceHit
import com.sysatra.feature.wishlist.domain.WishlistSessionPlaceSummary
import com.sysatra.feature.wishlist.domain.wishlistAutoBindSkippedPoiKeys
import com.sysatra.feature.wishlist.domain.wishlistBatchCatalogNamedPois
import com.sysatra.feature.wishlist.domain.wishlistCatalogNamedPois
import com.sysatra.feature.wishlist.domain.wishlistNormalizedPlaceName
import com.sysatra.feature.wishlist.domain.wishlistPhotoEvidenceDecisions
import com.sysatra.feature.wishlist.domain.wishlistPhotoEvidenceListTier
import com.sysatra.feature.wishlist.domain.wishlistPhotoEvidenceSubjects
import com.sysatra.feature.wishlist.domain.wishlistPoiById
import com.sysatra.feature.wishlist.domain.wishlistSessionPlaceSummaries
import com.sysatra.feature.wishlist.domain.wishlistSessionPromotions
import com.sysatra.feature.wishlist.domain.wishlistUniquePoiByName

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Promotes session place clusters into wishlist POI bindings (by POI id or unique name) and
 * binds photo evidence for wishlist details.
 */
@Singleton
class WishlistPhotoAutoBindRunner @Inject constructor(
    private val database: SysaTraDatabase,
    private val photoLinks: WishlistPhotoLinks,
    private val authority: WishlistPhotoBindAuthority,
    private val repository: SysaTraRepository,
) {
    /**
     * A null poiId records a lookup that found nothing. atMillis drives both the expiry of such
     * negative entries and the oldest-first eviction order.
     */
    private data class IdentityCacheEntry(val poiId: String?, val atMillis: Long)
    /**
     * nameKey is the key under which a resolved id is returned, while cacheKey identifies the
     * query in the cache and for de-duplication.
     */
    private data class IdentityQuery(
        val cacheKey: String,
        val nameKey: String,
        val request: PoiIdentityItemRequest,
    )

    private val identityMutex = Mutex()
    private val identityCache = LinkedHashMap<String, IdentityCacheEntry>()

    /**
     * MAX_CACHE caps the cache at 500 entries. Negative results stay usable for 5 × 60,000 ms,
     * which is 300,000 ms. Positive results have no time limit.
     */
    private companion object {
        const val MAX_CACHE = 500
        const val NEGATIVE_TTL_MILLIS = 5 * 60_000L
    }

    suspend fun promoteSnapshots(places: List<WishlistPlacesBatchPlaceDto>) {
        promote(wishlistBatchCatalogNamedPois(places))
    }

    /**
     * Runs promote first, so the link and reject tables are read only after session promotion has
     * finished.
     */
    suspend fun applyDetail(detail: WishlistDetailDto, stills: List<WishlistGpsStill>) {
        promote(wishlistCatalogNamedPois(detail.places))

        val links = database.wishlistPhotoLinkDao().allLinks()
        val rejects = database.wishlistPhotoLinkDao().allRejects()
        val linkedByPoi = links.groupBy { it.poiKey }
            .mapValues { (_, rows) -> rows.map { it.mediaId.toString() }.toSet() }
        val poiRows = wishlistPhotoEvidenceSubjects(detail.places)
        val listTier = wishlistPhotoEvidenceListTier(detail.category)
        // Holds every media id already bound to any POI, so evidence decisions can leave those
        // assets out.
        val boundMedia = linkedByPoi.values.flatten().toSet()
        val liveAutoKeys = authority.poiKeys()
        val skipKeys = wishlistAutoBindSkippedPoiKeys(linkedByPoi, liveAutoKeys)
        val rejectedByPoi = rejects.groupBy { it.poiKey }
            .mapValues { (_, rows) -> rows.map { it.mediaId.toString() }.toSet() }
        val decisions = wishlistPhotoEvidenceDecisions(
            subjects = poiRows,
            samples = stills,
            listTier = listTier,
            alreadyBoundAssetIds = boundMedia,
            skippedPoiKeys = skipKeys,
            rejectedAssetIdsByPoi = rejectedByPoi,
        )
        // When there are no decisions, bindAuto is not called at all.
        if (decisions.isEmpty()) return
        photoLinks.bindAuto(decisions.map { Triple(it.poi.key, it.poi.displayName, it.assetIds) })
    }

    private suspend fun promote(catalog: List<WishlistNamedPoi>) {
        val byId = wishlistPoiById(catalog)
        val byName = wishlistUniquePoiByName(catalog)
        if (byId.isEmpty() && byName.isEmpty()) return

        val sessions = sessionSummaries()
        if (sessions.isEmpty()) return

        // A failed lookup that is not a cancellation yields an empty map, so promotion still
        // proceeds using only the catalog id and name maps. Cancellation is rethrown so that
        // coroutine cancellation is not swallowed.
        val identityByName = runCatching { resolveIdentities(sessions) }.getOrElse {
            if (it is CancellationException) throw it
            emptyMap()
        }

        val links = database.wishlistPhotoLinkDao().allLinks()
        val linkedMedia = links.map { it.mediaId.toString() }.toSet()
        val liveAutoKeys = authority.poiKeys()

        val promotions = wishlistSessionPromotions(
            summaries = sessions,
            catalogById = byId,
            uniquePoiByName = byName,
            resolvedPoiIdByName = identityByName,
            alreadyBoundAssetIds = linkedMedia,
            suppressedPoiKeys = liveAutoKeys,
        )
        if (promotions.isEmpty()) return

        // Promotions arrive as (poi, assetId) pairs. They are grouped so each POI produces a
        // single bind entry listing all of its assets.
        photoLinks.bindAuto(
            promotions.groupBy { it.first }
                .map { (poi, pairs) ->
                    Triple(
                        poi.key,
                        poi.displayName,
                        pairs.map { it.second },
                    )
                },
        )
    }

    private suspend fun sessionSummaries(): List<WishlistSessionPlaceSummary> {
        val placesById = database.userPlaceDao().getAll().associateBy { it.id }
        // Hits whose userPlaceId has no matching user place row are dropped.
        val hits = database.sessionAssetPlaceDao().getAll().mapNotNull { link ->
            val place = placesById[link.userPlaceId] ?: return@mapNotNull null
            WishlistSessionPlaceHit(
                sessionId = link.sessionId,
                assetId = link.assetRef,
                placeName = place.displayName,
                latitude = place.latitude,
                longitude = place.longitude,
                sourceKey = null,
            )
        }
        return wishlistSessionPlaceSummaries(hits)
    }

    private suspend fun resolveIdentities(
        sessions: List<WishlistSessionPlaceSummary>,
    ): Map<String, String> {
        val queries = LinkedHashMap<String, IdentityQuery>()
        sessions.forEach { summary ->
            val nameKey = wishlistNormalizedPlaceName(summary.displayName)
            if (nameKey.isEmpty()) return@forEach
            val hasCoordinates = summary.latitude != null && summary.longitude != null
            // For example, a summary with a null sourceKey, latitude 1.5 and longitude 2.0 gets
            // the key "nameKey||1.5|2.0". Summaries with empty normalized names are skipped before
            // this step.
            val cacheKey = listOf(
                nameKey,
                summary.sourceKey?.trim().orEmpty(),
                summary.latitude?.toString().orEmpty(),
                summary.longitude?.toString().orEmpty(),
            ).joinToString("|")
            // The first summary seen for each cacheKey wins. The LinkedHashMap keeps first-seen
            // order, and that order sets the order of batched requests.
            queries.putIfAbsent(
                cacheKey,
                IdentityQuery(
                    cacheKey = cacheKey,
                    nameKey = nameKey,
                    request = PoiIdentityItemRequest(
                        sourceKey = summary.sourceKey?.trim().orEmpty(),
                        name = summary.displayName.trim(),
                        lat = summary.latitude.takeIf { hasCoordinates },
                        lng = summary.longitude.takeIf { hasCoordinates },
                    ),
                ),
            )
        }
        if (queries.isEmpty()) return emptyMap()

        val resolved = LinkedHashMap<String, String>()
        val missing = mutableListOf<IdentityQuery>()
        val now = System.currentTimeMillis()
        identityMutex.withLock {
            queries.values.forEach { query ->
                val cached = identityCache[query.cacheKey]
                // A cached id is always usable. A cached miss is usable only while it is younger
                // than NEGATIVE_TTL_MILLIS. Anything else is queried again.
                val usable = cached != null &&
                    (cached.poiId != null || now - cached.atMillis < NEGATIVE_TTL_MILLIS)
                if (usable) {
                    // Because putIfAbsent is used and cache hits are handled before any network
                    // call, a cached id for a name wins over any id fetched later for the same
                    // name.
                    cached?.poiId?.let { resolved.putIfAbsent(query.nameKey, it) }
                } else {
                    missing += query
                }
            }
        }
        // Requests go in batches of up to 50. A batch that throws is skipped without being cached,
        // so its queries are retried on the next call.
        missing.chunked(50).forEach { chunk ->
            val response = try {
                repository.resolvePoiIdentities(chunk.map { it.request })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@forEach
            }
            val resolvedAt = System.currentTimeMillis()
            identityMutex.withLock {
                chunk.forEachIndexed { index, query ->
                    val id = response.getOrNull(index)?.trim()?.takeIf { it.isNotEmpty() }
                    remember(query.cacheKey, id, resolvedAt)
                    id?.let { resolved.putIfAbsent(query.nameKey, it) }
                }
            }
        }
        return resolved
    }

    /**
     * Must be called while holding identityMutex. Overwriting an existing key never evicts
     * anything. Adding a new key to a full cache removes the size − 500 + 1 oldest entries by
     * atMillis: at 500 entries this removes 1, leaving 500 after the insert.
     */
    private fun remember(key: String, poiId: String?, atMillis: Long) {
        if (identityCache.size >= MAX_CACHE && identityCache[key] == null) {
            val expired = identityCache.entries
                .sortedBy { it.value.atMillis }
                .take(identityCache.size - MAX_CACHE + 1)
            expired.forEach { identityCache.remove(it.key) }
        }
        identityCache[key] = IdentityCacheEntry(poiId, atMillis)
    }
}
