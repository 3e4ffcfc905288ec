package com.sysatra.core.datastore

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumLocalIdRemapper @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val shareNotifyStore: AlbumShareNotifyLocalStore,
) {
    /**
     * Rewrites the local album id to the server id in four stores, one call after another; if a
     * call throws, the stores after it keep the local id.
     */
    suspend fun remap(localAlbumId: String, serverAlbumId: String, familyId: String) {
        // Equal ids leave every store untouched.
        if (localAlbumId == serverAlbumId) return
        membershipStore.remapAlbumId(localAlbumId, serverAlbumId)
        detailSnapshotStore.migrate(localAlbumId, serverAlbumId)
        // Only step that uses familyId; the pending-create entry is dropped rather than moved to
        // the server id.
        pendingCreateStore.remove(localAlbumId, familyId)
        shareNotifyStore.remap(localAlbumId, serverAlbumId)
    }
}
