/*
 * Keeps a mutex-guarded cache of per-album derived state (lifecycle and shared-unseen counts,
 * covers, print and group counts, member local ids and share upload progress) and hands it out as
 * AlbumsDerivedSnapshot values tagged with an integer version that is bumped as passes and patches
 * commit. recompute is the central entry: a Full pass rebuilds everything, while LifecycleOnly and
 * MembershipOnly passes may merge results for a target subset into the existing maps. Library
 * index batch events arrive on a background scope, are matched to the albums holding those media
 * ids, and trigger a forced MembershipOnly recompute. Detail-screen patches write counts and
 * covers directly and pin those albums' visible counts until the next Full pass. Several paths
 * then emit the touched album ids on postprocessRefresh.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.LibraryIndexBatchEvent
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.feature.shared.SharedAlbumUnseenStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.sysatra.core.model.tracksSharedUnseen
import com.sysatra.feature.common.GridScrollPerformanceGate
import kotlinx.coroutines.channels.BufferOverflow
import com.sysatra.core.database.getGridProjectionByFingerprintIdsSafe
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.model.addsViaContribute

/**
 * The key changes when any album's id, updatedAt or photoCount changes, or when albums are added,
 * removed or reordered; recompute compares it with cachedAlbumKey to skip repeated Full passes.
 * For example, two albums give "a:t1:3|b:t2:5".
 */
fun albumsDerivedCacheKey(albums: List<AlbumDto>): String {
    return albums.joinToString("|") { "${it.id}:${it.updatedAt}:${it.photoCount}" }
}

/**
 * Resolves which album ids are affected by index batch [mediaIdStrings].
 */
fun albumIdsAffectedByMediaIds(
    mediaIdStrings: Set<String>,
    memberLocalIdsByAlbumId: Map<String, List<String>>,
): Set<String> {
    // If either input is empty, no album can match.
    if (mediaIdStrings.isEmpty() || memberLocalIdsByAlbumId.isEmpty()) return emptySet()
    val affected = mutableSetOf<String>()
    for ((albumId, members) in memberLocalIdsByAlbumId) {
        if (members.isEmpty()) continue
        // Member local ids are compared as strings, so callers must pass media ids in the same
        // decimal form; affectedAlbumIdsForMediaIds converts its Longs with toString. For example,
        // {"42"} against {a:["7","42"], b:["9"]} yields {a}.
        if (members.any(mediaIdStrings::contains)) affected.add(albumId)
    }
    return affected
}

/**
 * Fields are updated by assigning new maps rather than mutating the held ones, so a snapshot taken
 * earlier keeps the map references it captured.
 */
@Singleton
class AlbumsDerivedSnapshotStore @Inject constructor(
    private val lifecycleStore: AlbumLifecycleStore,
    private val sharedUnseenStore: SharedAlbumUnseenStore,
    private val coverStore: AlbumCoverStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val database: SysaTraDatabase,
    private val batchEventBus: LibraryIndexBatchEventBus,
    private val authTokenStore: AuthTokenStore,
) {
    /**
     * recompute's early return needs version > 0, so the first Full pass always runs, even when
     * its key matches cachedAlbumKey.
     */
    var version: Int = 0
        private set

    /**
     * Under a SupervisorJob, one failing child coroutine does not cancel the scope or its other
     * children, so the event collector survives a failed batch handler. Dispatchers.Default keeps
     * this work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards the derived maps, cachedAlbums, cachedAlbumKey, version and the detail-pinned set. A
     * kotlinx Mutex is not reentrant, so code already holding it (recompute, hydratePickerAlbums,
     * the patch methods) must not call anything that locks it again.
     */
    private val mutex = Mutex()

    /**
     * Batch coroutines write this set under its own monitor instead of the mutex. linkedSetOf
     * keeps insertion order and drops duplicate ids.
     */
    private val foldGroupingDirtyAlbumIds = linkedSetOf<String>()

    /**
     * Holds the last key from albumsDerivedCacheKey. Clearing it through invalidate() means the
     * next non-forced Full recompute cannot match, so it runs.
     */
    private var cachedAlbumKey: String = ""
    private var lifecycleCounts: Map<String, AlbumLifecycleCounts> = emptyMap()
    private var sharedUnseenCounts: Map<String, Int> = emptyMap()
    private var albumCoverByAlbumId: Map<String, AlbumCoverPresentation> = emptyMap()
    private var printCountsByAlbumId: Map<String, AlbumPrintCounts> = emptyMap()
    private var memberLocalIdsByAlbumId: Map<String, List<String>> = emptyMap()
    private var groupCountByAlbumId: Map<String, Int> = emptyMap()
    private var shareUploadByAlbumId: Map<String, AlbumShareUploadProgress> = emptyMap()
    /**
     * Set by recompute only when its list is non-empty, and rewritten by the detail patches. The
     * notify and refresh helpers reuse this list and return early while it is empty.
     */
    private var cachedAlbums: List<AlbumDto> = emptyList()

    /** Album row ids whose group count came from detail (authoritative visible folded count). */
    private val detailAuthoritativeVisibleCountAlbumIds = mutableSetOf<String>()

    /**
     * With a one-slot buffer and DROP_OLDEST, emit never suspends. If collectors fall behind,
     * older id sets are dropped and only the newest pending one is kept. With replay 0, anything
     * emitted while no collector is subscribed is lost.
     */
    private val _postprocessRefresh = MutableSharedFlow<Set<String>>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val postprocessRefresh: SharedFlow<Set<String>> = _postprocessRefresh.asSharedFlow()

    init {
        // Reacts to library index batches for as long as the store lives.
        scope.launch {
            // onBatchEvent only launches further coroutines, so the collector does not wait for
            // recomputes before taking the next event.
            batchEventBus.events.collect { event -> onBatchEvent(event) }
        }
    }

    /**
     * Packs the current field references. Because updates replace maps instead of mutating them,
     * the returned snapshot stays the same after later passes.
     */
    fun snapshot(): AlbumsDerivedSnapshot = AlbumsDerivedSnapshot(
        lifecycleCounts,
        sharedUnseenCounts,
        albumCoverByAlbumId,
        printCountsByAlbumId,
        memberLocalIdsByAlbumId,
        groupCountByAlbumId,
        shareUploadByAlbumId,
        version,
    )

    /**
     * Falls back to coverStore's own presentation until a pass has derived a cover for this album.
     */
    fun coverPresentation(album: AlbumDto): AlbumCoverPresentation =
        albumCoverByAlbumId[album.id] ?: coverStore.coverPresentation(album)

    fun printCounts(album: AlbumDto): AlbumPrintCounts =
        printCountsByAlbumId[album.id] ?: AlbumPrintCounts.fromRemote(album)

    /**
     * Albums that have never been grouped show the server photoCount.
     */
    fun groupCount(album: AlbumDto): Int =
        groupCountByAlbumId[album.id] ?: album.photoCount

    /**
     * Derives group counts, member ids and covers for the given albums. Results are merged into
     * the existing maps, so albums outside the list keep their values. Membership is loaded in
     * coverStore before the mutex is taken.
     */
    suspend fun hydratePickerAlbums(albums: List<AlbumDto>) {
        if (albums.isEmpty()) return
        coverStore.ensureMembershipLoaded()
        mutex.withLock {
            // Rebinding runs first so that the membership read below sees the rebound local ids.
            rebindUnresolvedPrivateMemberships(albums)
            val ids = albums.map { it.id }
            val membership = membershipStore.visibleMemberLocalIdsByAlbumId(ids)
            val assets = loadAssetsForMembers(membership)
            val authoredUserId = authTokenStore.getUserId()
            val hydratedGroups = AlbumsDerivedCompute.groupCounts(albums, membership, assets)
            // With map plus, the freshly hydrated values override older entries for the same ids.
            groupCountByAlbumId = groupCountByAlbumId + hydratedGroups
            memberLocalIdsByAlbumId = memberLocalIdsByAlbumId + membership
            val localMetaCovers = localMetaStore.coverLocalAssetIdsByAlbumId(
                userId = authoredUserId.orEmpty(),
                albumIds = ids,
            )
            val computedPresentations = AlbumsDerivedCompute.coverPresentations(
                albums = albums,
                memberIdsByAlbumId = membership,
                assetsById = assets,
                coverLocalAssetIdByAlbumId = localMetaCovers,
            )
            // For each album, a concrete cover wins over a placeholder, in the order computed,
            // existing, then coverStore fallback.
            val resolvedPresentations = albums.associate { album ->
                album.id to pickConcreteCover(
                    computed = computedPresentations[album.id],
                    existing = albumCoverByAlbumId[album.id],
                    fallback = coverStore.coverPresentation(album),
                )
            }
            albumCoverByAlbumId = albumCoverByAlbumId + resolvedPresentations
            version += 1
        }
    }

    // Saved batches and postprocess batches mark the albums holding those photos; GPS prefetches
    // change nothing derived here.
    private fun onBatchEvent(event: LibraryIndexBatchEvent) {
        when (event) {
            is LibraryIndexBatchEvent.BatchSaved -> onIndexBatchSaved(event.mediaIds)
            is LibraryIndexBatchEvent.PostprocessBatch -> onPostprocessBatch(event.mediaIds)
            is LibraryIndexBatchEvent.GpsPrefetched -> Unit
        }
    }

    fun shareUploadProgress(albumId: String): AlbumShareUploadProgress? = shareUploadByAlbumId[albumId]

    // Refreshes the active album, or every album tracking shared unseen items when none is given.
    suspend fun refreshShareUploadProgress(activeAlbumId: String?) {
        // Copies cachedAlbums under the lock, does the store and database work unlocked, and takes
        // the lock again only to merge the result.
        val albums = mutex.withLock { cachedAlbums }
        if (albums.isEmpty()) return
        val albumIds = when {
            // A non-blank active id is used as-is. Otherwise, for example, albums [a shared, b
            // private] give {a}.
            !activeAlbumId.isNullOrBlank() -> setOf(activeAlbumId)
            else -> albums.filter { it.tracksSharedUnseen() }.map { it.id }.toSet()
        }
        if (albumIds.isEmpty()) return
        // If the active id is not among the cached albums, this list is empty and nothing is
        // computed. The version still rises, and the id is still emitted.
        val albumsByAlbumId = albums.filter { it.id in albumIds }
        val memberIdsByAlbumId = membershipStore.visibleMemberLocalIdsByAlbumId(albumsByAlbumId.map { it.id })
        val currentUserId = authTokenStore.getUserId()
        val assetsByLocalId = loadAssetsForMembers(memberIdsByAlbumId)
        val next = computeShareUploadProgress(
            albums = albumsByAlbumId,
            memberIdsByAlbumId = memberIdsByAlbumId,
            currentUserId = currentUserId,
            assetsById = assetsByLocalId,
        )
        mutex.withLock {
            // Merging keeps the progress of albums that were not part of this refresh.
            shareUploadByAlbumId = shareUploadByAlbumId + next
            version++
        }
        _postprocessRefresh.emit(albumIds)
    }

    /*
     * Refreshes the cached album snapshot under the store's mutex.
     */
    suspend fun recompute(
        albums: List<AlbumDto>,
        currentUserId: String?,
        force: Boolean,
        scope: AlbumsDerivedRefreshScope,
        targetAlbumIds: Set<String>? = null,
    ): AlbumsDerivedSnapshot {
        // The key is computed before locking. Reading it under the lock would not change its
        // value.
        val key = albumsDerivedCacheKey(albums)
        mutex.withLock {
            // The early return applies only to non-forced Full passes with an unchanged key after
            // at least one committed pass. Partial scopes always run.
            if (!force && key == cachedAlbumKey && version > 0 && scope == AlbumsDerivedRefreshScope.Full) {
                return snapshot()
            }
            // This call runs while the mutex is held, so any wait here also delays every other
            // caller that needs the lock.
            GridScrollPerformanceGate.waitUntilIdle()
            when (scope) {
                AlbumsDerivedRefreshScope.Full -> {
                    // A Full pass drops every detail pin, so detail-sourced counts are recomputed
                    // from membership again.
                    detailAuthoritativeVisibleCountAlbumIds.clear()
                    recomputeFull(albums, currentUserId)
                }
                AlbumsDerivedRefreshScope.LifecycleOnly ->
                    recomputeLifecycle(albums, currentUserId, targetAlbumIds)
                AlbumsDerivedRefreshScope.MembershipOnly -> {
                    // Lifecycle counts are refreshed before membership.
                    recomputeLifecycle(albums, currentUserId, targetAlbumIds)
                    recomputeMembership(albums, currentUserId, targetAlbumIds)
                }
            }
            // An empty list leaves cachedAlbums untouched, so later notify and refresh calls keep
            // working on the previous list.
            if (albums.isNotEmpty()) {
                // Partial passes keep the cached photo and unprinted counts of detail-pinned
                // albums instead of the incoming server values.
                cachedAlbums =
                    if (scope == AlbumsDerivedRefreshScope.Full) albums
                    else albumsByPreservingDetailPhotoCounts(albums)
            }
            // Both seeding steps run after the scope-specific pass and operate on the
            // groupCountByAlbumId it produced.
            seedInvitedContributorGroupCounts(albums)
            seedFoldedGroupCountsFromPersistedMeta(albums)
            // The key is stored for partial scopes too, so a later non-forced Full pass with the
            // same albums may return early.
            cachedAlbumKey = key
            version += 1
            return snapshot()
        }
    }

    fun cachedAlbums(): List<AlbumDto> = cachedAlbums

    /**
     * Only the key is cleared. The maps and the version stay as they are until the next pass.
     */
    fun invalidate() {
        cachedAlbumKey = ""
    }

    /**
     * An empty targetAlbumIds set is treated like null by recomputeLifecycle, so all counts are
     * replaced, yet an empty set is what gets emitted.
     */
    suspend fun notifyLifecycleCountsChanged(targetAlbumIds: Set<String>? = null) {
        val albums = mutex.withLock { cachedAlbums }
        if (albums.isEmpty()) return
        recompute(
            albums = albums,
            currentUserId = authTokenStore.getUserId(),
            force = true,
            scope = AlbumsDerivedRefreshScope.LifecycleOnly,
            targetAlbumIds = targetAlbumIds,
        )
        _postprocessRefresh.emit(targetAlbumIds ?: albums.map { it.id }.toSet())
    }

    /**
     * With no targets, recomputeMembership replaces every membership-derived map instead of
     * merging into it. Every cached album id is then emitted.
     */
    suspend fun refreshAfterLibraryDeletion() {
        val albums = mutex.withLock { cachedAlbums }
        if (albums.isEmpty()) return
        val uid = authTokenStore.getUserId()
        recompute(
            albums = albums,
            currentUserId = uid,
            force = true,
            scope = AlbumsDerivedRefreshScope.MembershipOnly,
        )
        _postprocessRefresh.emit(albums.map { it.id }.toSet())
    }

    suspend fun refreshPrintCounts(targetAlbumIds: Set<String>) {
        // The guard matters. An empty target set would widen to every album in recomputeMembership
        // and replace all maps. This method emits nothing.
        if (targetAlbumIds.isEmpty()) return
        val albums = mutex.withLock { cachedAlbums }
        if (albums.isEmpty()) return
        val uid = authTokenStore.getUserId()
        recompute(
            albums = albums,
            currentUserId = uid,
            force = true,
            scope = AlbumsDerivedRefreshScope.MembershipOnly,
            targetAlbumIds = targetAlbumIds,
        )
    }

    /** Tras persistir un lote de filas; marca los álbumes afectados y programa el refresco de su membresía. */
    internal fun onIndexBatchSaved(mediaIds: List<Long>) {
        if (mediaIds.isEmpty()) return
        // The launch returns immediately. Several batches can be in flight at once, and they are
        // serialized only at the mutex inside recompute.
        scope.launch {
            // Converting to a Set removes duplicate media ids before matching.
            val affected = affectedAlbumIdsForMediaIds(mediaIds.toSet())
            if (affected.isEmpty()) return@launch
            invalidateFoldedGroupCountsForAffectedAlbumMembers(affected)
            scheduleMembershipRefreshForAlbums(affected)
        }
    }

    /** Tras procesar un lote de postprocesado; marca los álbumes afectados y programa el refresco de su membresía. */
    internal fun onPostprocessBatch(mediaIds: List<Long>) {
        if (mediaIds.isEmpty()) return
        scope.launch {
            val affected = affectedAlbumIdsForMediaIds(mediaIds.toSet())
            if (affected.isEmpty()) return@launch
            invalidateFoldedGroupCountsForAffectedAlbumMembers(affected)
            scheduleMembershipRefreshForAlbums(affected)
        }
    }

    /**
     * Uses the in-memory membership whenever any exists. Otherwise it matches against the visible
     * membership of the cached albums read from the local store, without caching that result.
     */
    private suspend fun affectedAlbumIdsForMediaIds(mediaIds: Set<Long>): Set<String> {
        if (mediaIds.isEmpty()) return emptySet()
        val mediaIdStrings = mediaIds.map { it.toString() }.toSet()
        // Only the map reference is taken under the lock. Matching runs outside it.
        val memberByAlbum = mutex.withLock { memberLocalIdsByAlbumId }
        if (memberByAlbum.isNotEmpty()) {
            return albumIdsAffectedByMediaIds(mediaIdStrings, memberByAlbum)
        }
        // Sin membresía en memoria: se consulta el almacén local para los álbumes en caché.
        val albums = cachedAlbums.map { it.id }
        if (albums.isEmpty()) return emptySet()
        return albumIdsAffectedByMediaIds(
            mediaIdStrings,
            membershipStore.visibleMemberLocalIdsByAlbumId(albums),
        )
    }

    private fun invalidateFoldedGroupCountsForAffectedAlbumMembers(albumIds: Set<String>) {
        if (albumIds.isEmpty()) return
        // Concurrent batch coroutines on the Default dispatcher can add ids at the same time,
        // hence the monitor.
        synchronized(foldGroupingDirtyAlbumIds) { foldGroupingDirtyAlbumIds.addAll(albumIds) }
    }

    /**
     * Runs a forced MembershipOnly recompute for the targets in the calling coroutine, then emits
     * them.
     */
    private suspend fun scheduleMembershipRefreshForAlbums(targetAlbumIds: Set<String>) {
        val albums = mutex.withLock { cachedAlbums }
        if (albums.isEmpty()) return
        // This wait happens before the lock is taken, and recompute waits again after acquiring
        // it.
        GridScrollPerformanceGate.waitUntilIdle()
        val ownerId = authTokenStore.getUserId()
        recompute(
            albums = albums,
            currentUserId = ownerId,
            force = true,
            scope = AlbumsDerivedRefreshScope.MembershipOnly,
            targetAlbumIds = targetAlbumIds,
        )
        _postprocessRefresh.emit(targetAlbumIds)
    }

    suspend fun refreshMembershipDerivedForAlbums(targetAlbumIds: Set<String>) {
        // An empty set would widen to every album in recomputeMembership, so it returns early.
        if (targetAlbumIds.isEmpty()) return
        scheduleMembershipRefreshForAlbums(targetAlbumIds)
    }

    suspend fun patchFoldedGroupCountFromDetail(
        albumId: String,
        foldedGroupCount: Int,
        printCounts: AlbumPrintCounts? = null,
    ) {
        // Negative counts are ignored. Zero is accepted.
        if (foldedGroupCount < 0) return
        var shouldBumpVersion = false
        // The version rises only if something changed. The first patch for an album always bumps
        // it, because adding to the detail-pinned set returns true then.
        mutex.withLock {
            if (groupCountByAlbumId[albumId] != foldedGroupCount) {
                groupCountByAlbumId = groupCountByAlbumId + (albumId to foldedGroupCount)
                shouldBumpVersion = true
            }
            // The cached album's photoCount is updated as well, so partial recomputes carry this
            // count forward through albumsByPreservingDetailPhotoCounts.
            cachedAlbums = cachedAlbums.map { album ->
                if (album.id != albumId) return@map album
                if (album.photoCount == foldedGroupCount) return@map album
                shouldBumpVersion = true
                album.copy(photoCount = foldedGroupCount)
            }
            if (printCounts != null && printCountsByAlbumId[albumId] != printCounts) {
                shouldBumpVersion = true
                printCountsByAlbumId = printCountsByAlbumId + (albumId to printCounts)
            }
            // Marks the album's visible count as taken from its detail.
            if (detailAuthoritativeVisibleCountAlbumIds.add(albumId)) {
                shouldBumpVersion = true
            }
            if (shouldBumpVersion) {
                version += 1
            }
        }
        // Persisting and emitting happen outside the lock, and they run even when nothing changed
        // in memory.
        localMetaStore.saveFoldedGroupCount(albumId, foldedGroupCount)
        _postprocessRefresh.emit(setOf(albumId))
    }

    suspend fun patchCoverFromDetail(album: AlbumDto) {
        val albumId = album.id
        if (albumId.isBlank()) return
        mutex.withLock {
            // Only replaces an album that is already cached. An unknown id adds nothing to
            // cachedAlbums, but its cover is still computed.
            cachedAlbums = cachedAlbums.map { if (it.id == albumId) album else it }
            // With no in-memory members, the list is empty and loadAssetsForMembers returns an
            // empty map without querying.
            val memberLocalIds = memberLocalIdsByAlbumId[albumId] ?: emptyList()
            val memberLocalIdsMap = mapOf(albumId to memberLocalIds)
            // The database and local-meta reads here run while the mutex is held.
            val assetsByMediaStoreId = loadAssetsForMembers(memberLocalIdsMap)
            val albumIds = listOf(albumId)
            val myUserId = authTokenStore.getUserId().orEmpty()
            val manualCoverByAlbumId = localMetaStore.coverLocalAssetIdsByAlbumId(myUserId, albumIds)
            albumCoverByAlbumId = albumCoverByAlbumId + AlbumsDerivedCompute.coverPresentations(
                listOf(album),
                memberLocalIdsMap,
                assetsByMediaStoreId,
                manualCoverByAlbumId,
            )
            version += 1
        }
        _postprocessRefresh.emit(setOf(albumId))
    }

    suspend fun patchManualLocalCover(albumId: String, uri: String) {
        if (albumId.isBlank()) return
        if (uri.isBlank()) return
        mutex.withLock {
            // The SingleLocal cover replaces any derived cover until a later pass writes this
            // album's cover again.
            albumCoverByAlbumId = albumCoverByAlbumId + (
                albumId to AlbumCoverPresentation.SingleLocal(uri = uri)
            )
            version += 1
        }
        _postprocessRefresh.emit(setOf(albumId))
    }

    // With a non-empty targetAlbumIds only those albums' counts are replaced; otherwise all counts are.
    private suspend fun recomputeLifecycle(
        albums: List<AlbumDto>,
        currentUserId: String?,
        targetAlbumIds: Set<String>? = null,
    ) {
        val albumIds = albums.map { it.id }
        val sharedAlbumIds = albums.filter { it.tracksSharedUnseen() }.map { it.id }
        // Counts are computed for every album even when targets are given. The targets only filter
        // which results are merged.
        val rawLifecycle = lifecycleStore.computeCounts(albumIds, currentUserId)
        val lifecycle = AlbumsDerivedCompute.gateSyncPendingToSharedAlbums(rawLifecycle, albums)
        lifecycleCounts = if (targetAlbumIds.isNullOrEmpty()) {
            lifecycle
        } else {
            // Example: targets {a} with computed {a:x, b:y} update only a, and b keeps its
            // previous counts.
            lifecycleCounts + lifecycle.filterKeys { it in targetAlbumIds }
        }

        // The unseen store is not called when no album tracks shared unseen. With no targets,
        // unseen counts then become empty.
        val unseen = if (sharedAlbumIds.isEmpty()) {
            emptyMap()
        } else {
            sharedUnseenStore.computeCountsForAlbums(sharedAlbumIds, currentUserId)
        }
        sharedUnseenCounts = if (targetAlbumIds.isNullOrEmpty()) {
            unseen
        } else {
            sharedUnseenCounts + unseen.filterKeys { it in targetAlbumIds }
        }
    }

    /**
     * Recomputes the derived album snapshot (membership, print and group counts, share upload
     * progress, covers and pending lifecycle counts) and persists the merged group counts.
     * With a non-empty [limitToAlbumIds] the results are merged into the existing maps.
     */
    private suspend fun recomputeMembership(
        albums: List<AlbumDto>,
        currentUserId: String?,
        limitToAlbumIds: Set<String>?,
    ) {
        // True only for a non-null, non-empty set.
        val scopeToSubset = limitToAlbumIds != null && limitToAlbumIds.isNotEmpty()
        val relevant = if (limitToAlbumIds != null) {
            // Targets matching none of the given albums fall back to all albums. scopeToSubset
            // stays true, though, so the results are merged rather than replacing the maps. An
            // empty set also falls back to all albums but replaces them.
            albums.filter { it.id in limitToAlbumIds }.ifEmpty { albums }
        } else {
            albums
        }
        val relevantIds = relevant.map { it.id }

        // Rebinding runs before the membership read below, so that read sees the rebound local
        // ids.
        rebindUnresolvedPrivateMemberships(relevant)

        val membership = membershipStore.visibleMemberLocalIdsByAlbumId(relevantIds)
        memberLocalIdsByAlbumId = if (scopeToSubset) {
            memberLocalIdsByAlbumId + membership
        } else {
            membership
        }
        val assets = loadAssetsForMembers(membership)
        // All printed assets are read on each pass, and only their mediaIds are kept for matching.
        val printedMediaIds = database.localAssetDao().getPrintedAssets().map { it.mediaId }.toSet()
        val printCounts = AlbumsDerivedCompute.printCounts(relevant, membership, printedMediaIds, assets)
        printCountsByAlbumId = if (scopeToSubset) printCountsByAlbumId + printCounts else printCounts
        val groupCounts = AlbumsDerivedCompute.groupCounts(relevant, membership, assets)
        // replaceAll is set only for unscoped passes. The detail-pinned ids are handed to the
        // merge alongside the existing counts.
        groupCountByAlbumId = AlbumsDerivedCompute.mergeMembershipGroupCounts(
            computed = groupCounts,
            existing = groupCountByAlbumId,
            detailAuthoritativeAlbumIds = detailAuthoritativeVisibleCountAlbumIds,
            replaceAll = !scopeToSubset,
        )
        val shareUpload = computeShareUploadProgress(relevant, membership, currentUserId, assets)
        shareUploadByAlbumId = if (scopeToSubset) shareUploadByAlbumId + shareUpload else shareUpload
        val coverLocalIds = localMetaStore.coverLocalAssetIdsByAlbumId(currentUserId.orEmpty(), relevantIds)
        val coverPresentation = AlbumsDerivedCompute.coverPresentations(
            albums = relevant,
            memberIdsByAlbumId = membership,
            assetsById = assets,
            coverLocalAssetIdByAlbumId = coverLocalIds,
        )
        val mergedCovers = AlbumsDerivedCompute.mergeListCovers(albumCoverByAlbumId, coverPresentation, relevant)
        // Covers are merged with the existing map first. For a subset, that result is then layered
        // onto the full map.
        albumCoverByAlbumId = if (scopeToSubset) albumCoverByAlbumId + mergedCovers else mergedCovers

        // Only albums that track shared unseen get pending local ids. Every other relevant album
        // maps to the groups for an empty pending list.
        val syncLifecycle = relevant.associate { album ->
            val pending = if (album.tracksSharedUnseen()) {
                val pendingLocalIds = membershipStore.pendingRecords(album.id).map { it.localAssetId }
                // Video pendings are left out before folding into pending groups.
                val videoLocalIds = AlbumLocalVideoPolicy.videoLocalIdsFromGridAssets(pendingLocalIds, assets)
                pendingLocalIds.filterNot { it in videoLocalIds }
            } else {
                emptyList()
            }
            val batches = AlbumSyncPendingCounts.foldedGroupsTouchingPending(
                pendingLocalIds = pending,
                assetsById = assets,
            )
            album.id to batches
        }
        // The gate is applied again after merging, so the folded pending counts pass through the
        // same shared-album filter as the raw lifecycle counts.
        lifecycleCounts = AlbumsDerivedCompute.gateSyncPendingToSharedAlbums(
            AlbumsDerivedCompute.mergeFoldedSyncPending(lifecycleCounts, syncLifecycle),
            relevant,
        )

        // The whole groupCountByAlbumId map is passed, not only the relevant albums. Unchanged
        // values are skipped when writing.
        persistComputedGroupCounts(groupCountByAlbumId)
    }

    private suspend fun recomputeFull(albums: List<AlbumDto>, currentUserId: String?) {
        recomputeLifecycle(albums, currentUserId)
        coverStore.ensureMembershipLoaded()
        // The covers from before this pass are the existing layer that the coverStore
        // presentations are merged onto.
        val nextCovers = albumCoverByAlbumId
        val listComputed =
            albums.associate { album -> album.id to coverStore.coverPresentation(album) }
        albumCoverByAlbumId = AlbumsDerivedCompute.mergeListCovers(nextCovers, listComputed, albums)
        // A null limit makes recomputeMembership replace the membership maps. Its cover merge then
        // builds on the coverStore layer set just above.
        recomputeMembership(albums, currentUserId, null)
    }

    /**
     * Re-links private album memberships whose local ids no longer resolve to a local asset,
     * matching them to current local assets by server fingerprint.
     */
    private suspend fun rebindUnresolvedPrivateMemberships(albums: List<AlbumDto>) {
        // Only private albums, meaning those not tracking shared unseen, are considered.
        val privateAlbums = albums.filterNot { album -> album.tracksSharedUnseen() }
        if (privateAlbums.isEmpty()) return
        val memberIdsByAlbum =
            membershipStore.visibleMemberLocalIdsByAlbumId(privateAlbums.map { it.id })
        // Non-numeric ids are dropped here, so they never reach the database query.
        val numericIds = memberIdsByAlbum.values.flatten().mapNotNull { it.toLongOrNull() }
        val liveMediaIds =
            if (numericIds.isEmpty()) {
                emptySet()
            } else {
                database
                    .localAssetDao()
                    .getGridProjectionByMediaIdsSafe(numericIds)
                    .mapTo(mutableSetOf()) { it.mediaId }
            }
        // A non-numeric id maps to null, which is never in liveMediaIds. For example, "abc" marks
        // its album as unresolved.
        val unresolvedAlbumIds =
            memberIdsByAlbum
                .filterValues { localIds ->
                    localIds.any { localId -> localId.toLongOrNull() !in liveMediaIds }
                }
                .keys
        if (unresolvedAlbumIds.isEmpty()) return
        // Fingerprints are gathered from all rows of the unresolved albums, with blanks dropped
        // and duplicates removed.
        val fingerprintIds =
            unresolvedAlbumIds
                .flatMap { albumId -> membershipStore.rowsFor(albumId) }
                .map { row -> row.fingerprintId }
                .filter { fingerprintId -> fingerprintId.isNotBlank() }
                .distinct()
        if (fingerprintIds.isEmpty()) return
        // Maps each fingerprint to a mediaId string. If several projections share a fingerprint,
        // toMap keeps the last one.
        val byFingerprint =
            database
                .localAssetDao()
                .getGridProjectionByFingerprintIdsSafe(fingerprintIds)
                .mapNotNull { projection ->
                    projection.serverFingerprintId
                        ?.takeIf { it.isNotBlank() }
                        ?.let { fingerprintId -> fingerprintId to projection.mediaId.toString() }
                }
                .toMap()
        if (byFingerprint.isEmpty()) return
        // Live ids are turned into strings so they compare with membership local ids, and the
        // fingerprint matches are added to them.
        val validLocalIds = liveMediaIds.mapTo(mutableSetOf()) { it.toString() } + byFingerprint.values
        unresolvedAlbumIds.forEach { albumId ->
            membershipStore.rebindDeadLocalIds(
                albumId = albumId,
                aliveLocalAssetIds = validLocalIds,
                aliveLocalIdByFingerprint = byFingerprint,
            )
        }
    }

    /**
     * Concreteness decides first, in the order computed, existing, fallback. Only if none is
     * concrete does the first non-null one win. Example: a non-concrete computed cover and a
     * concrete existing cover give existing.
     */
    private fun pickConcreteCover(
        computed: AlbumCoverPresentation?,
        existing: AlbumCoverPresentation?,
        fallback: AlbumCoverPresentation,
    ): AlbumCoverPresentation =
        when {
            computed != null && computed.isConcrete -> computed
            existing != null && existing.isConcrete -> existing
            fallback.isConcrete -> fallback
            computed != null -> computed
            existing != null -> existing
            else -> fallback
        }

    /**
   * Loads projected local assets for every mediaId referenced across all album member
   * lists, keyed by mediaId. Member ids that are not numeric are skipped.
   */
    private suspend fun loadAssetsForMembers(
      memberIdsByAlbumId: Map<String, List<String>>,
    ): Map<Long, LocalAssetGridProjection> {
      // distinct avoids querying the same id twice when albums share photos.
      val parsedIds = memberIdsByAlbumId.values
        .asSequence()
        .flatten()
        .mapNotNull { it.toLongOrNull() }
        .distinct()
        .toList()
      // Skips the query when no member id is numeric.
      if (parsedIds.isEmpty()) {
        return emptyMap()
      }
      val projections = database.localAssetDao().getGridProjectionByMediaIdsSafe(parsedIds)
      return projections.associateBy { it.mediaId }
    }

    /**
   * Merges invited-contributor group counts for albums whose visible count is not
   * owned by the album detail screen.
   */
    private fun seedInvitedContributorGroupCounts(albums: List<AlbumDto>) {
      // Detail-pinned albums are left out, so their detail count is not overwritten here.
      val merged = AlbumsDerivedCompute.mergeInvitedContributorGroupCounts(
        current = groupCountByAlbumId,
        albums = albums.filter { it.id !in detailAuthoritativeVisibleCountAlbumIds },
      )
      if (merged !== groupCountByAlbumId) {
        groupCountByAlbumId = merged
      }
    }

    // Keeps the cached photo and unprinted counts for albums whose count comes from the detail screen.
    private fun albumsByPreservingDetailPhotoCounts(incoming: List<AlbumDto>): List<AlbumDto> {
      // With no pins or no cached list, there is nothing to preserve.
      if (detailAuthoritativeVisibleCountAlbumIds.isEmpty() || cachedAlbums.isEmpty()) {
        return incoming
      }
      val cachedById = cachedAlbums.associateBy { it.id }
      return incoming.map { album ->
        if (album.id !in detailAuthoritativeVisibleCountAlbumIds) {
          return@map album
        }
        val cached = cachedById[album.id]
        // Keeps the incoming album when it has no cached entry or the counts agree. Otherwise the
        // cached counts win. Example: detail set 12, list reports 15, and 12 is kept.
        if (cached == null || cached.photoCount == album.photoCount) {
          return@map album
        }
        album.copy(
          photoCount = cached.photoCount,
          unprintedCount = cached.unprintedCount,
        )
      }
    }

    private suspend fun seedFoldedGroupCountsFromPersistedMeta(albums: List<AlbumDto>) {
      // Reads the persisted folded counts for these albums only. If none is stored, nothing is
      // seeded.
      val foldedCounts = localMetaStore.foldedGroupCountsByAlbumId(
        albums.map { it.id },
      )
      if (foldedCounts.isEmpty()) return
      val merged = AlbumsDerivedCompute.seedPersistedFoldedCounts(
        liveCounts = groupCountByAlbumId,
        persisted = foldedCounts,
        albums = albums,
      )
      if (merged !== groupCountByAlbumId) {
        groupCountByAlbumId = merged
      }
    }

    private suspend fun computeShareUploadProgress(
        albums: List<AlbumDto>,
        memberIdsByAlbumId: Map<String, List<String>>,
        currentUserId: String?,
        assetsById: Map<Long, LocalAssetGridProjection>,
    ): Map<String, AlbumShareUploadProgress> {
        // Only albums that track shared unseen get progress. Each other album gets none.
        val sharedDerived = albums.filter { it.tracksSharedUnseen() }
        if (sharedDerived.isEmpty()) return emptyMap()
        // Video ids are collected across every member list at once, then excluded per album below.
        val videoLocalIds =
            AlbumLocalVideoPolicy.videoLocalIdsFromGridAssets(memberIdsByAlbumId.values.flatten(), assetsById)
        // Keep only member ids that resolve to a known local asset.
        val validMemberIdsByAlbumId = memberIdsByAlbumId.mapValues { (_, ids) ->
            ids.filter { id -> id.toLongOrNull()?.let { assetsById.containsKey(it) } == true }
        }
        // Albums filled through contributions take their progress from the visible membership rows.
        val contributorShared = sharedDerived.filter { it.addsViaContribute() }
        // Contributor albums with no computable progress are left out of this map.
        val contributorProgressByAlbumId = contributorShared.mapNotNull { album ->
            val rows = membershipStore.visibleMembershipRows(album.id)
            AlbumMembershipShareUploadCompute.contributorShareUploadProgress(rows, videoLocalIds)
                ?.let { album.id to it }
        }.toMap()
        val uploadedIdsByAlbumId: Map<String, List<String>> =
            sharedDerived.filter { !it.addsViaContribute() }.associate { album ->
                val memberships = membershipStore.rowsFor(album.id)
                // A row counts as uploaded if it has a non-blank fingerprint or is PendingAdd.
                val uploadedLocalIds = memberships
                    .filter { row ->
                        row.fingerprintId.isNotBlank() || row.parsedSyncState == AlbumMembershipSyncState.PendingAdd
                    }
                    .map { it.localAssetId }
                    .toSet()
                // An id is kept only if it resolves to a loaded asset, is not a video, and has an
                // uploaded row. Example: valid [1, 2, 3] with video {2} and uploaded {1, 2} gives
                // [1].
                album.id to (validMemberIdsByAlbumId[album.id] ?: emptyList())
                    .filter { it !in videoLocalIds && it in uploadedLocalIds }
            }
        val shareImageSyncedByAlbumId = uploadedIdsByAlbumId.mapValues { (albumId, assetIds) ->
            membershipStore.shareImageSyncedLocalIds(albumId, assetIds)
        }
        // In the map plus, the uploaded lists override the valid-member lists for non-contributor
        // shared albums. Other albums keep their valid members.
        return AlbumsDerivedCompute.shareUploadProgressByAlbum(
            albums = albums,
            memberIdsByAlbumId = validMemberIdsByAlbumId + uploadedIdsByAlbumId,
            currentUserId = currentUserId,
            contributorProgressFor = { albumId -> contributorProgressByAlbumId[albumId] },
            syncedLocalIdsFor = { albumId, _ -> shareImageSyncedByAlbumId[albumId].orEmpty() },
            videoLocalIds = videoLocalIds,
        )
    }

    private fun shareUploadProgressOf(
        progressByAlbumId: Map<String, AlbumShareUploadProgress>,
        albumId: String,
    ): AlbumShareUploadProgress? =
        progressByAlbumId[albumId]

    private fun shareUploadedAssetIdsOf(
        uploadedAssetIdsByAlbumId: Map<String, Set<String>>,
        albumId: String,
        @Suppress("UNUSED_PARAMETER") assetIds: Collection<String>,
    ): Set<String> =
        uploadedAssetIdsByAlbumId[albumId].orEmpty()

    // Writes only the counts that differ from what is already stored.
    private suspend fun persistComputedGroupCounts(counts: Map<String, Int>) {
        if (counts.isEmpty()) return
        // One batch read of the stored counts. An album with no stored count yields null, which
        // differs from any Int, so its count is written.
        val existingCounts = localMetaStore.foldedGroupCountsByAlbumId(counts.keys)
        counts.forEach { (albumId, count) ->
            if (existingCounts[albumId] != count) {
                localMetaStore.saveFoldedGroupCount(albumId, count)
            }
        }
    }
}
