package com.sysatra.feature.albums

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.tracksSharedUnseen
import com.sysatra.feature.shared.SharedAlbumUnseenStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumsDerivedSnapshotStore @Inject constructor(
    private val lifecycleStore: AlbumLifecycleStore,
    private val sharedUnseenStore: SharedAlbumUnseenStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val authTokenStore: AuthTokenStore,
) {
    private val mutex = Mutex()
    private var version: Int = 0

    private var cachedAlbums: List<AlbumDto> = emptyList()
    private var lifecycleCounts: Map<String, AlbumLifecycleCounts> = emptyMap()
    private var sharedUnseenCounts: Map<String, Int> = emptyMap()
    private var albumCoverByAlbumId: Map<String, AlbumCoverPresentation> = emptyMap()
    private var memberLocalIdsByAlbumId: Map<String, List<String>> = emptyMap()

    private val _postprocessRefresh = MutableSharedFlow<Set<String>>()

    suspend fun patchCoverFromDetail(album: AlbumDto) {
        val albumId = album.id
        if (albumId.isBlank()) return
        mutex.withLock {
            // This only replaces an album already in the cache. An album that is not cached is not
            // added.
            cachedAlbums = cachedAlbums.map { if (it.id == albumId) album else it }
            val memberLocalIds = memberLocalIdsByAlbumId[albumId] ?: emptyList()
            val memberLocalIdsMap = mapOf(albumId to memberLocalIds)
            val assetsByMediaStoreId = loadAssetsForMembers(memberLocalIdsMap)
            val albumIds = listOf(albumId)
            val myUserId = authTokenStore.getUserId().orEmpty()
            val manualCoverByAlbumId = localMetaStore.coverLocalAssetIdsByAlbumId(myUserId, albumIds)
            // The merge replaces this album's cover entry and leaves every other album's cover
            // unchanged.
            albumCoverByAlbumId = albumCoverByAlbumId + AlbumsDerivedCompute.coverPresentations(
                listOf(album),
                memberLocalIdsMap,
                assetsByMediaStoreId,
                manualCoverByAlbumId,
            )
            // Bumped on every mutation so readers can tell that derived state changed.
            version += 1
        }
        // Emitted after the lock is released, because emit can suspend until collectors take the
        // value, and a collector that calls back into this store would otherwise wait on the
        // non-reentrant mutex.
        _postprocessRefresh.emit(setOf(albumId))
    }

    suspend fun patchManualLocalCover(albumId: String, uri: String) {
        if (albumId.isBlank()) return
        if (uri.isBlank()) return
        mutex.withLock {
            albumCoverByAlbumId = albumCoverByAlbumId + (
                albumId to AlbumCoverPresentation.SingleLocal(imageUri = uri)
            )
            version += 1
        }
        _postprocessRefresh.emit(setOf(albumId))
    }

    // With a non-empty targetAlbumIds only those albums' counts are replaced; otherwise all counts are.
    private suspend fun recomputeLifecycle(
        albums: List<AlbumDto>,
        currentUserId: String,
        targetAlbumIds: Set<String>? = null,
    ) {
        val albumIds = albums.map { it.id }
        val sharedAlbumIds = albums.filter(::tracksSharedUnseen).map { it.id }
        val rawLifecycle = lifecycleStore.computeCounts(albumIds, currentUserId)
        val lifecycle = AlbumsDerivedCompute.gateSyncPendingToSharedAlbums(rawLifecycle, albums)
        lifecycleCounts = if (targetAlbumIds.isNullOrEmpty()) {
            lifecycle
        } else {
            // Only the target albums' entries are overwritten. Counts for other albums are kept,
            // and a target album missing from the new result keeps its old count.
            lifecycleCounts + lifecycle.filterKeys { it in targetAlbumIds }
        }

        // With no shared albums, the unseen-count store is not queried.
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

}
