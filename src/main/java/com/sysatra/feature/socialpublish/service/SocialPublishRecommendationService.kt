/*
 * Builds publish recommendations from the browsable local assets and keeps the active-hub result
 * in an in-memory cache. loadActiveHub returns the cached result, or computes one under a mutex.
 * The computation tries a same-day window first and falls back to three days. In each window it
 * soft-merges solo assets, builds candidates, drops groups already confirmed as published, and
 * ranks what is left. Each library index batch event bumps a generation counter and clears the
 * cache. A computed result is stored only if the generation did not change meanwhile, so a slow
 * computation cannot undo an invalidation.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.feature.socialpublish.domain.PublishRecommendation
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class SocialPublishRecommendationService @Inject constructor(
    private val database: SysaTraDatabase,
    eventBus: LibraryIndexBatchEventBus
) {

    enum class Mode { ACTIVE_HUB, WEAK_CARD }

    enum class ActiveHubWindow { TODAY, RECENT_DAYS }

    data class ActiveHubResult(
        val recommendations: List<PublishRecommendation>,
        val window: ActiveHubWindow
    )

    private val hubCache = AtomicReference<ActiveHubResult?>(null)
    /**
     * Bumped on every invalidation; computeAndCache reads it before and after computing to detect
     * a clear that happened in between.
     */
    private val cacheGeneration = AtomicInteger(0)
    private val hubMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        scope.launch {
            eventBus.events.collect {
                // Incrementing before clearing makes an in-flight computation skip caching. For
                // example, a computation reads generation 3, an event makes it 4, and the check
                // fails, so the result is returned but not stored.
                cacheGeneration.incrementAndGet()
                hubCache.set(null)
            }
        }
    }

    fun cachedActiveHub(): ActiveHubResult? = hubCache.get()

    suspend fun loadActiveHub(): ActiveHubResult = withContext(Dispatchers.Default) {
        // Lock-free fast path. On a miss, callers queue on the mutex, and the recheck inside
        // computeAndCache lets later waiters reuse the first caller's result.
        hubCache.get() ?: hubMutex.withLock { computeAndCache() }
    }

    suspend fun reloadActiveHub(): ActiveHubResult = withContext(Dispatchers.Default) {
        hubMutex.withLock {
            // Clearing is needed because computeAndCache would otherwise return the existing
            // cached value straight away. The bump also stops any result computed from the older
            // generation from being cached.
            cacheGeneration.incrementAndGet()
            hubCache.set(null)
            computeAndCache()
        }
    }

    private suspend fun computeAndCache(): ActiveHubResult {
        // Rechecked under the lock because another caller may have filled the cache while this one
        // waited.
        hubCache.get()?.let { return it }
        val generation = cacheGeneration.get()
        val result = computeActiveHub()
        // Only cache if no invalidation happened while computing.
        if (cacheGeneration.get() == generation) {
            hubCache.set(result)
        }
        return result
    }

    private suspend fun computeActiveHub(): ActiveHubResult {
        val browsable = browsableRecords()
        // A window of 0 limits soft merging to records whose calendarDaysAgo is 0. The same value
        // is passed on to the ranking step.
        val todayRecs = loadRecommendations(
            records = browsable,
            mode = Mode.ACTIVE_HUB,
            windowDays = 0
        )
        if (todayRecs.isNotEmpty()) {
            return ActiveHubResult(
                recommendations = todayRecs,
                window = ActiveHubWindow.TODAY
            )
        }
        // Fallback result; it is tagged RECENT_DAYS even when this list is empty too.
        val recentRecs = loadRecommendations(
            records = browsable,
            mode = Mode.ACTIVE_HUB,
            windowDays = 3
        )
        return ActiveHubResult(
            recommendations = recentRecs,
            window = ActiveHubWindow.RECENT_DAYS
        )
    }

    suspend fun loadWeakCardRecommendation(
        daysSinceLastSuggest: Int?
    ): PublishRecommendation? {
        // Null passes the gate. A value of 0 or 1 returns null, while 2 or more continues. The
        // card reuses the top hub recommendation rather than ranking separately.
        if (daysSinceLastSuggest != null && daysSinceLastSuggest < 2) return null
        val hub = loadActiveHub()
        return hub.recommendations.firstOrNull()
    }

    suspend fun confirmedRenditionRefs(): Set<String> =
        database.publishedRecordDao().getDistinctPublishedRefs().toSet()

    suspend fun recordsForRecommendation(
        recommendation: PublishRecommendation
    ): List<LocalAssetEntity> {
        // Maps each ref to its position. If a ref appears twice, associate keeps its last index.
        val order = recommendation.memberRefs.withIndex().associate { it.value to it.index }
        // Refs that are not numeric are dropped. If none are numeric, the method returns early
        // without querying.
        val ids = recommendation.memberRefs.mapNotNull { it.toLongOrNull() }
        if (ids.isEmpty()) return emptyList()
        // Restores memberRefs order on the query result. Records whose id has no entry in the
        // order map sort last.
        return database.localAssetDao()
            .getByMediaIds(ids)
            .sortedBy { record -> order[record.mediaId.toString()] ?: Int.MAX_VALUE }
    }

    suspend fun mediaIdsForRecommendation(
        recommendation: PublishRecommendation
    ): List<Long> = recordsForRecommendation(recommendation).map { it.mediaId }

    suspend fun publishedGroupIds(
        softGroupIds: Map<String, String> = emptyMap()
    ): Set<String> {
        val confirmedRefs = database.publishedRecordDao()
            .getAllConfirmed()
            .mapNotNull { it.sourceFingerprintId }
        val records = browsableRecords()
        return groupIdsForPublished(
            records = records,
            confirmedRefs = confirmedRefs,
            softGroupIds = softGroupIds
        )
    }

    private fun groupIdsForPublished(
        records: List<LocalAssetEntity>,
        confirmedRefs: List<String>,
        softGroupIds: Map<String, String>
    ): Set<String> {
        // With nothing confirmed, the method skips building the map.
        if (confirmedRefs.isEmpty()) return emptySet()
        // If two records share a mediaId, the later one's group wins.
        val groupByRef = records.associate { record ->
            record.mediaId.toString() to SocialPublishCandidateAdapter.presentationGroupId(
                record,
                softGroupIds
            )
        }
        // Confirmed refs that match no browsable record are ignored.
        return confirmedRefs.mapNotNull { groupByRef[it] }.toSet()
    }

    private suspend fun browsableRecords(): List<LocalAssetEntity> =
        SocialPublishCandidateAdapter.browsableRecords(database.localAssetDao().getAll())

    private fun softMergeGroupIds(
        records: List<LocalAssetEntity>,
        windowDays: Int
    ): Map<String, String> {
        val engineRecords = records.mapNotNull { record ->
            if (record.dateTakenMillis <= 0) return@mapNotNull null
            if (SocialPublishCandidateAdapter.calendarDaysAgo(record) > windowDays) {
                return@mapNotNull null
            }
            // Only records whose unmerged group id starts with "solo:" are offered to the merge
            // engine. The call passes no soft ids, so it sees the default grouping.
            if (!SocialPublishCandidateAdapter.presentationGroupId(record)
                    .startsWith("solo:")
            ) {
                return@mapNotNull null
            }
            // Seconds come from integer division, so 1_700_000_123_456 ms becomes 1_700_000_123.
            SocialPublishSoftMergeEngine.Member(
                ref = record.mediaId.toString(),
                takenAtEpochSeconds = record.dateTakenMillis / MILLIS_PER_SECOND,
                latitude = record.latitude,
                longitude = record.longitude,
                embedding = record.clipEmbedding?.toFloatArrayOrNull()
            )
        }
        return SocialPublishSoftMergeEngine.softGroupIds(engineRecords)
    }

    private suspend fun loadRecommendations(
        records: List<LocalAssetEntity>,
        mode: Mode,
        windowDays: Int,
        daysSinceLastSuggest: Int? = null
    ): List<PublishRecommendation> {
        val recordsByRef = SocialPublishCandidateAdapter.recordMap(records)
        // Computed once and shared by candidate building and the published-group lookup, so both
        // use the same group ids.
        val softMergeGroupIds = softMergeGroupIds(records, windowDays)
        val candidates = SocialPublishCandidateAdapter.buildCandidates(
            records = records,
            softGroupIds = softMergeGroupIds
        )
        val confirmedRefs = database.publishedRecordDao()
            .getAllConfirmed()
            .mapNotNull { it.sourceFingerprintId }
        val publishedGroupIds = groupIdsForPublished(
            records = records,
            confirmedRefs = confirmedRefs,
            softGroupIds = softMergeGroupIds
        )
        val suggestions = when (mode) {
            Mode.ACTIVE_HUB -> {
                // Returns at most 8 ranked suggestions.
                AutoSuggestEngine.rankedSuggestions(
                    candidates = candidates,
                    publishedGroupIds = publishedGroupIds,
                    windowDays = windowDays,
                    limit = 8
                )
            }
            Mode.WEAK_CARD -> {
                // A null suggestion becomes an empty list.
                listOfNotNull(
                    AutoSuggestEngine.suggest(
                        candidates = candidates,
                        publishedGroupIds = publishedGroupIds,
                        daysSinceLastSuggest = daysSinceLastSuggest,
                        windowDays = windowDays
                    )
                )
            }
        }
        // Each suggestion's member refs are resolved through recordsByRef into group features
        // before the final recommendation is built.
        return suggestions.map { suggestion ->
            val features = PublishRecommendationEngine.groupFeatures(
                memberRefs = suggestion.memberRefs,
                recordById = recordsByRef
            )
            PublishRecommendationEngine.recommend(suggestion, features)
        }
    }

    private fun ByteArray.toFloatArrayOrNull(): FloatArray? {
        // Returns null for an empty array or a length that is not a multiple of 4. For example,
        // 2048 bytes decode as 512 little-endian floats.
        if (isEmpty() || size % Float.SIZE_BYTES != 0) return null
        val buffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(size / Float.SIZE_BYTES) { buffer.float }
    }

    private companion object {
        const val MILLIS_PER_SECOND = 1_000L
    }
}
