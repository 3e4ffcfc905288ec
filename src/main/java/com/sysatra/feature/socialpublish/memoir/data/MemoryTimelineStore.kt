package com.sysatra.feature.socialpublish.memoir.data

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.database.MemoirAssetProjection
import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.core.database.MemoryTimelineEntity
import com.sysatra.core.database.getFaceContainingMediaIdsSafe
import com.sysatra.core.database.getMemoirThumbProjectionsSafe
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.feature.socialpublish.memoir.domain.FootprintTimelineSource
import com.sysatra.feature.socialpublish.memoir.domain.MealPhotoSignal
import com.sysatra.feature.socialpublish.memoir.domain.MemoirMediaKind
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimeline
import com.sysatra.feature.socialpublish.memoir.domain.TimelineBuilder
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePhotoSnapshot
import com.sysatra.feature.socialpublish.memoir.domain.TimelineSnapshotProjector
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Store for the memoir timeline snapshot: projects memoir-eligible local assets together with
 * their geocoding cache entries into [TimelinePhotoSnapshot]s, builds the timeline with
 * [TimelineBuilder], persists it as JSON in Room and keeps an in-process memo for the footprint
 * view that is invalidated through the library epoch.
 */
@Singleton
class MemoryTimelineStore @Inject constructor(
    private val database: SysaTraDatabase,
    private val preferences: MemoirPreferencesStore,
    eventBus: LibraryIndexBatchEventBus,
) {

    /**
     * Library epoch: bumped on every library index batch and after every persisted rebuild;
     * guards the footprint memo.
     */
    private val libraryEpoch = java.util.concurrent.atomic.AtomicInteger(0)

    private data class FootprintMemo(val epoch: Int, val timeline: MemoryTimeline)

    /** In-process memo of the last footprint timeline, tagged with the epoch it was taken at. */
    private val footprintMemo = AtomicReference<FootprintMemo?>(null)

    private val buildMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // This collector runs for the lifetime of the singleton. Each index batch only bumps the
        // epoch, and the memo is checked lazily on the next peek.
        scope.launch {
            eventBus.events.collect {
                libraryEpoch.incrementAndGet()
            }
        }
    }

    private val json = Json {
        // Unknown keys are ignored so that snapshots carrying extra fields still decode instead of
        // being dropped as absent.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Reads the persisted snapshot without rebuilding. */
    suspend fun loadPersisted(): MemoryTimeline? {
        val entity = database.memoryTimelineDao().get() ?: return null
        // A snapshot that fails to decode is treated as absent.
        val timeline = runCatching {
            json.decodeFromString(MemoryTimeline.serializer(), entity.snapshotJson)
        }.getOrNull() ?: return null
        // The revision columns on the entity override whatever the JSON holds, because markViewed
        // updates the row and not the encoded snapshot.
        return timeline.copy(revision = entity.revision, lastViewedRevision = entity.lastViewedRevision)
    }

    /** Whether a persisted snapshot exists. */
    suspend fun hasPersisted(): Boolean = database.memoryTimelineDao().get() != null

    /** Marks the persisted snapshot as viewed. */
    suspend fun markViewed() {
        database.memoryTimelineDao().markViewed()
    }

    /** Number of memoir-eligible photos. */
    suspend fun eligiblePhotoCount(): Int = database.localAssetDao().countMemoirEligibleAssets()

    /** Media ids of the memoir-eligible photos, as strings. */
    suspend fun eligibleLocalIdentifiers(): Set<String> =
        database.localAssetDao().getMemoirEligibleAssets().map { it.mediaId.toString() }.toSet()

    /**
     * Number of distinct geocoding grid cells among the eligible photos that have no cache entry,
     * are still pending, or failed with fewer than 5 attempts.
     */
    suspend fun pendingGeocodingCount(): Int {
        val eligible = database.localAssetDao().getMemoirEligibleAssets()
        val caches = database.geocodingCacheDao().getAll().associateBy { it.gridKey }
        val coordinateKeys = eligible.mapNotNull { asset ->
            val latitude = asset.latitude
            val longitude = asset.longitude
            if (latitude != null && longitude != null) {
                GeocodingGridKey.key(latitude, longitude)
            } else {
                null
            }
        }.toSet()
        // Cells are counted once each, so ten photos in the same grid cell count as 1. A cell that
        // failed 5 or more times is no longer counted as pending.
        return coordinateKeys.count { gridKey ->
            val cache = caches[gridKey]
            cache == null ||
                cache.geocodingState == "pending" ||
                (cache.geocodingState == "failed" &&
                    cache.geocodingAttempts < 5)
        }
    }

    /** Returns the memoized footprint timeline if [FootprintTimelineSource] accepts it for the current epoch. */
    fun peekFootprintSnapshot(): MemoryTimeline? {
        val memo = footprintMemo.get()
        return FootprintTimelineSource.cached(memo?.epoch, memo?.timeline, libraryEpoch.get())
    }

    /**
     * Timeline for the footprint view: the memo when still current, otherwise the persisted
     * snapshot, plus a fresh build when the snapshot is missing or the preferences are dirty.
     * A failed build falls back to whatever [FootprintTimelineSource.select] picks.
     */
    suspend fun snapshotForFootprint(): MemoryTimeline? {
        // The epoch is captured before any reads, so a library batch that arrives during the build
        // leaves the result unmemoized rather than tagging stale data as current.
        val epochAtEnter = libraryEpoch.get()
        peekFootprintSnapshot()?.let { return it }
        val hint = loadPersisted()
        val dirty = preferences.isDirty()
        val built =
            if (dirty || hint == null) {
                try {
                    buildSnapshot()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
        val selected = FootprintTimelineSource.select(dirty, hint, built)
        // Only memoize when the library did not change during this call.
        if (selected != null && libraryEpoch.get() == epochAtEnter) {
            // The memo is tagged with the entry epoch, which was verified above to equal the
            // current one.
            footprintMemo.set(FootprintMemo(epochAtEnter, selected))
        }
        return selected
    }

    /** Builds the timeline for the current library without persisting it; serialized by [buildMutex]. */
    suspend fun buildSnapshot(): MemoryTimeline = withContext(Dispatchers.Default) {
        buildMutex.withLock { assembleSnapshot() }
    }

    private suspend fun assembleSnapshot(): MemoryTimeline {
        val assets = database.localAssetDao().getMemoirEligibleAssets()
        val caches = database.geocodingCacheDao().getAll().associateBy { it.gridKey }
        val photos = assets.mapNotNull { project(it, caches) }
        return TimelineBuilder.build(photos)
    }

    /** Builds the timeline and persists it. */
    suspend fun rebuildAndPersist(): MemoryTimeline {
        return withContext(Dispatchers.Default) {
            // assembleSnapshot is called directly because the Mutex is not reentrant; calling
            // buildSnapshot while holding buildMutex would suspend forever. Holding the lock
            // across build and persist keeps two rebuilds from interleaving their
            // read-modify-write of the revision.
            buildMutex.withLock {
                val built = assembleSnapshot()
                persistRebuilt(built)
            }
        }
    }

    /**
     * Persists a built timeline, clears the dirty flag, records the snapshot and projection
     * versions and bumps the library epoch. Called under [buildMutex].
     */
    private suspend fun persistRebuilt(timeline: MemoryTimeline): MemoryTimeline {
        val existing = database.memoryTimelineDao().get()
        val existingSnapshot =
            existing?.let { runCatching { json.decodeFromString(MemoryTimeline.serializer(), it.snapshotJson) }.getOrNull() }
        // The revision only advances when the content changed.
        val newRevision =
            if (existing == null) 1 else if (existingSnapshot?.hasSameContent(timeline) == true) {
                existing.revision
            } else {
                existing.revision + 1
            }
        // The viewed revision is carried over unchanged, so a new revision above it marks the
        // snapshot as unseen.
        val lastViewed = existing?.lastViewedRevision ?: 0
        database.memoryTimelineDao().upsert(
            MemoryTimelineEntity(
                snapshotJson = json.encodeToString(MemoryTimeline.serializer(), timeline),
                revision = newRevision,
                lastViewedRevision = lastViewed,
                builtAtMillis = System.currentTimeMillis(),
            ),
        )
        preferences.clearDirty()
        preferences.setSnapshotRevision(3)
        preferences.setLastBuiltProjectionVersion(2)
        // Bumping the epoch invalidates the footprint memo, so the next peek cannot return the
        // pre-rebuild timeline.
        libraryEpoch.incrementAndGet()
        return timeline.copy(revision = newRevision, lastViewedRevision = lastViewed)
    }

    /** Thumbnail projections keyed by media id; refs that are not numeric ids are skipped. */
    suspend fun thumbs(refs: List<String>): Map<String, MemoirThumbProjection> {
        val ids = refs.mapNotNull { it.toLongOrNull() }
        // An empty id list returns early without querying the database. The same applies to the
        // face lookup below.
        if (ids.isEmpty()) return emptyMap()
        return database.localAssetDao().getMemoirThumbProjectionsSafe(ids).associateBy { it.mediaId.toString() }
    }

    /** Media ids among [refs] whose assets contain faces. */
    suspend fun faceContainingRefs(refs: List<String>): Set<String> {
        val ids = refs.mapNotNull { it.toLongOrNull() }
        if (ids.isEmpty()) return emptySet()
        return database.localAssetDao().getFaceContainingMediaIdsSafe(ids).map { it.toString() }.toSet()
    }

    /** Media ids of hidden assets. */
    suspend fun hiddenMediaIds(): Set<String> =
        database.localAssetDao().getHiddenMediaIds().map { it.toString() }.toSet()

    private fun project(
        asset: MemoirAssetProjection,
        caches: Map<String, com.sysatra.core.database.GeocodingCacheEntity>,
    ): TimelinePhotoSnapshot? {
        val lat = asset.latitude
        val lon = asset.longitude
        // Assets without both coordinates never get a place.
        val cache = if (lat != null && lon != null) caches[GeocodingGridKey.key(lat, lon)] else null
        // Only resolved cache entries yield place fields. Pending, failed or missing entries
        // project with a null place.
        val place = cache
            ?.takeIf { it.geocodingState == "resolved" }
            ?.let {
                TimelineSnapshotProjector.PlaceFields(
                    locality = it.locality,
                    subAdministrativeArea = it.subAdministrativeArea,
                    administrativeArea = it.adminArea,
                    country = it.country,
                    isoCountryCode = it.isoCountryCode,
                    geocodingResolved = true,
                )
            }
        val video =
            MemoirMediaKind.isVideo(
                mediaKindRaw = asset.contentKindRaw,
                durationMs = asset.durationMs,
                isLivePhoto = asset.isLivePhoto,
            )
        return TimelineSnapshotProjector.snapshot(
            localIdentifier = asset.mediaId.toString(),
            takenAtMillis = asset.dateTakenMillis,
            isVideo = video,
            durationSeconds = asset.durationMs / 1_000.0,
            isLivePhoto = asset.isLivePhoto,
            aestheticScore = aestheticScore(asset),
            phashHex = asset.pHash,
            burstGroupId = asset.burstGroupId,
            duplicateGroupId = asset.duplicateGroupId,
            latitude = lat,
            longitude = lon,
            place = place,
            displayLanguageChinese = Locale.getDefault().language.startsWith("zh"),
            isMeal = MealPhotoSignal.isMeal(null, asset.visionTopLabelsJSON),
        )
    }

    /**
     * Memory score clipped to [0,1], with a bonus for faces with open eyes and a penalty for
     * blur, clamped to [0.2,1.0].
     */
    private fun aestheticScore(asset: MemoirAssetProjection): Double {
        // For example, a memoryScore of 1.3 clips to 1.0. Faces with open eyes add 0.06, giving
        // 1.06. Blur then gives 0.91, which stays within range. A blurry 0.1 drops to -0.05 and is
        // lifted to the 0.2 floor.
        var score = asset.memoryScore.coerceIn(0.0, 1.0)
        // A negative faceCount is treated as zero faces.
        if (asset.faceCount.coerceAtLeast(0) > 0 && !asset.hasClosedEyes) score += 0.06
        if (asset.isBlurry) score -= 0.15
        return score.coerceIn(0.2, 1.0)
    }
}
