package com.sysatra.feature.albums

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.common.GridScrollPerformanceGate
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumsDerivedSnapshotStore @Inject constructor(
    private val localMetaStore: AlbumLocalMetaStore,
    private val authTokenStore: AuthTokenStore,
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()
    private var version: Int = 0
    private var printCountsByAlbumId: Map<String, AlbumPrintCounts> = emptyMap()
    private var groupCountByAlbumId: Map<String, Int> = emptyMap()
    private var cachedAlbums: List<AlbumDto> = emptyList()
    private val detailAuthoritativeVisibleCountAlbumIds = mutableSetOf<String>()
    /**
     * Emits never suspend: with one buffer slot and DROP_OLDEST, a slow collector keeps only the
     * newest pending set of album ids, so earlier targets can be lost.
     */
    private val _postprocessRefresh = MutableSharedFlow<Set<String>>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private suspend fun scheduleMembershipRefreshForAlbums(targetAlbumIds: Set<String>) {
        // Takes a snapshot under the lock, then recomputes without holding it so other patches are
        // not blocked.
        val albums = mutex.withLock { cachedAlbums }
        if (albums.isEmpty()) return
        // Defers the recompute until grid scrolling is idle.
        GridScrollPerformanceGate.waitUntilIdle()
        val ownerId = authTokenStore.getUserId()
        recompute(
            albums = albums,
            ownerId = ownerId,
            scope = AlbumsDerivedRefreshScope.MembershipOnly,
            membershipTargetIds = targetAlbumIds,
        )
        _postprocessRefresh.emit(targetAlbumIds)
    }

    suspend fun refreshMembershipDerivedForAlbums(targetAlbumIds: Set<String>) {
        if (targetAlbumIds.isEmpty()) return
        scheduleMembershipRefreshForAlbums(targetAlbumIds)
    }

    suspend fun patchFoldedGroupCountFromDetail(
        albumId: String,
        foldedGroupCount: Int,
        printCounts: AlbumPrintCounts? = null,
    ) {
        // Negative counts are ignored, so nothing is stored, persisted or emitted.
        if (foldedGroupCount < 0) return
        var shouldBumpVersion = false
        mutex.withLock {
            if (groupCountByAlbumId[albumId] != foldedGroupCount) {
                groupCountByAlbumId = groupCountByAlbumId + (albumId to foldedGroupCount)
                shouldBumpVersion = true
            }
            // Only photoCount is compared, but visibleCount is overwritten too.
            cachedAlbums = cachedAlbums.map { album ->
                if (album.id != albumId) return@map album
                if (album.photoCount == foldedGroupCount) return@map album
                shouldBumpVersion = true
                album.copy(photoCount = foldedGroupCount, visibleCount = foldedGroupCount)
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
        // Runs outside the lock and even when nothing changed, so the count is persisted and a
        // refresh is emitted on every valid call.
        localMetaStore.saveFoldedGroupCount(albumId, foldedGroupCount)
        _postprocessRefresh.emit(setOf(albumId))
    }
}
