package com.sysatra.feature.albums

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.common.GridScrollPerformanceGate
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/*
 * Refreshes the cached album snapshot under the store's mutex.
 */
@Singleton
class AlbumsDerivedSnapshotStore @Inject constructor(
    private val authTokenStore: AuthTokenStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()

    private var cachedAlbumKey: String? = null
    private var version = 0
    private var cachedAlbums: List<AlbumDto> = emptyList()
    private val detailAuthoritativeVisibleCountAlbumIds = mutableSetOf<String>()
    private val _postprocessRefresh = MutableSharedFlow<Set<String>>(
        replay = 1,
        extraBufferCapacity = 1,
    )

    suspend fun recompute(
        albums: List<AlbumDto>,
        currentUserId: String?,
        force: Boolean,
        scope: AlbumsDerivedRefreshScope,
        targetAlbumIds: Set<String>? = null,
    ): AlbumsDerivedSnapshot {
        val key = albumsDerivedCacheKey(albums)
        mutex.withLock {
            // Only a non-forced Full refresh can reuse the snapshot, and only after at least one
            // recompute has run. LifecycleOnly and MembershipOnly always recompute.
            if (!force && key == cachedAlbumKey && version > 0 && scope == AlbumsDerivedRefreshScope.Full) {
                return snapshot()
            }
            // This waits while holding the mutex, so concurrent callers queue until the grid is
            // idle.
            GridScrollPerformanceGate.waitUntilIdle()
            when (scope) {
                AlbumsDerivedRefreshScope.Full -> {
                    // Only a Full refresh clears these ids. Partial scopes keep them.
                    detailAuthoritativeVisibleCountAlbumIds.clear()
                    val userId = currentUserId
                    recomputeFull(albums, userId)
                }
                AlbumsDerivedRefreshScope.LifecycleOnly ->
                    recomputeLifecycle(albums, currentUserId, targetAlbumIds)
                AlbumsDerivedRefreshScope.MembershipOnly -> {
                    // Lifecycle counts are refreshed before membership.
                    recomputeLifecycle(albums, currentUserId, targetAlbumIds)
                    recomputeMembership(albums, currentUserId, targetAlbumIds)
                }
            }
            // An empty list never replaces the cached albums, so later lifecycle notifications
            // still use the last non-empty list.
            if (albums.isNotEmpty()) {
                cachedAlbums =
                    if (scope == AlbumsDerivedRefreshScope.Full) albums
                    else albumsByPreservingDetailPhotoCounts(albums)
            }
            seedInvitedContributorGroupCounts(albums)
            seedFoldedGroupCountsFromPersistedMeta(albums)
            cachedAlbumKey = key
            version += 1
            return snapshot()
        }
    }

    fun cachedAlbums(): List<AlbumDto> = cachedAlbums

    fun invalidate() {
        cachedAlbumKey = ""
    }

    suspend fun notifyLifecycleCountsChanged(targetAlbumIds: Set<String>? = null) {
        // The lock is released before calling recompute, which takes the same mutex. Kotlin's
        // Mutex is not reentrant.
        val albums = mutex.withLock { cachedAlbums }
        if (albums.isEmpty()) return
        recompute(
            albums = albums,
            currentUserId = authTokenStore.getUserId(),
            force = true,
            scope = AlbumsDerivedRefreshScope.LifecycleOnly,
            targetAlbumIds = targetAlbumIds,
        )
        // A null target notifies every cached album id. With replay = 1, late collectors still
        // receive the latest set.
        _postprocessRefresh.emit(targetAlbumIds ?: albums.map { it.id }.toSet())
    }

}
