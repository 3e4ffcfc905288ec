package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.tracksSharedUnseen
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumsDerivedSnapshotStore @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val authTokenStore: AuthTokenStore,
) {
    private val mutex = Mutex()
    private var version: Int = 0

    private var cachedAlbums: List<AlbumDto> = emptyList()

    private var shareUploadByAlbumId: Map<String, AlbumShareUploadProgress> = emptyMap()

    // Emits the ids of the albums whose share-upload progress was refreshed.
    private val _postprocessRefresh = MutableSharedFlow<Set<String>>()

    fun shareUploadProgress(albumId: String): AlbumShareUploadProgress? = shareUploadByAlbumId[albumId]

    // Refreshes the active album, or every album tracking shared unseen items when none is given.
    suspend fun refreshShareUploadProgress(activeAlbumId: String?) {
        // Only the snapshot is read under the lock, so the membership and asset loads below run
        // without holding it.
        val albums = mutex.withLock { cachedAlbums }
        if (albums.isEmpty()) return
        val albumIds = when {
            !activeAlbumId.isNullOrBlank() -> setOf(activeAlbumId)
            else -> albums.filter { it.tracksSharedUnseen() }.map { it.id }.toSet()
        }
        // Nothing is emitted when no album qualifies.
        if (albumIds.isEmpty()) return
        val albumsByAlbumId = albums.filter { it.id in albumIds }
        val memberIdsByAlbumId = membershipStore.visibleMemberLocalIdsByAlbumId(albumsByAlbumId.map { it.id })
        val currentUserId = authTokenStore.getUserId()
        val assetsByLocalId = loadAssetsForMembers(memberIdsByAlbumId)
        val next = computeShareUploadProgress(
            albums = albumsByAlbumId,
            memberIdsByAlbumId = memberIdsByAlbumId,
            currentUserId = currentUserId,
            assetsByLocalId = assetsByLocalId,
        )
        mutex.withLock {
            // Merging keeps progress for albums outside this refresh, and an entry in next
            // replaces the old one for the same id.
            shareUploadByAlbumId = shareUploadByAlbumId + next
            version++
        }
        // Emitted after the lock is released, so a slow collector does not hold up other users of
        // the mutex.
        _postprocessRefresh.emit(albumIds)
    }

}
