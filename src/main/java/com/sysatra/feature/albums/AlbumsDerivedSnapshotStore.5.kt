package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumsDerivedSnapshotStore @Inject constructor(
    private val authTokenStore: AuthTokenStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()
    private var cachedAlbums: List<AlbumDto> = emptyList()
    /**
     * Insertion-ordered set, so repeated marks of one album keep a single entry.
     */
    private val foldGroupingDirtyAlbumIds = linkedSetOf<String>()
    private var memberLocalIdsByAlbumId: Map<String, List<String>> = emptyMap()

    /** Señal de UI con los ids de álbum cuyos datos derivados se han recalculado. */
    private val _postprocessRefresh = MutableSharedFlow<Set<String>>()

    suspend fun refreshAfterLibraryDeletion() {
        // Copy the cached list under the lock, then work outside it, so recompute and emit never
        // hold the mutex.
        val albums = mutex.withLock { cachedAlbums }
        if (albums.isEmpty()) return
        val uid = authTokenStore.getUserId()
        recompute(
            albums = albums,
            currentUserId = uid,
            force = true,
            scope = AlbumsDerivedRefreshScope.MembershipOnly,
        )
        // Emit only after recompute so collectors see updated data; this flow has no replay or
        // buffer, so with no subscriber the ids are dropped.
        _postprocessRefresh.emit(albums.map { it.id }.toSet())
    }

    suspend fun refreshPrintCounts(targetAlbumIds: Set<String>) {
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
        // Runs in the injected scope, so the caller returns before affected albums are resolved.
        scope.launch {
            val affected = affectedAlbumIdsForMediaIds(mediaIds.toSet())
            if (affected.isEmpty()) return@launch
            // Albums are marked dirty before the membership refresh is scheduled.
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

    private suspend fun affectedAlbumIdsForMediaIds(mediaIds: Set<Long>): Set<String> {
        if (mediaIds.isEmpty()) return emptySet()
        // Membership lists hold local ids as strings, so 42L is matched as "42".
        val mediaIdStrings = mediaIds.map { it.toString() }.toSet()
        val memberByAlbum = mutex.withLock { memberLocalIdsByAlbumId }
        // An empty in-memory map counts as not loaded, so the local store is queried for the
        // cached albums instead.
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
        foldGroupingDirtyAlbumIds.addAll(albumIds)
    }

}
