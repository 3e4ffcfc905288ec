/*
 * Removes every local trace of one album: its pending create and delete entries for the given
 * family, its cached detail snapshot, its membership records, its local metadata and its active AI
 * batches.
 */
package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AlbumPendingDeleteStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumLocalAlbumDeletion
    @Inject
    constructor(
        private val pendingCreateStore: AlbumPendingCreateStore,
        private val pendingDeleteStore: AlbumPendingDeleteStore,
        private val detailSnapshotStore: AlbumDetailSnapshotStore,
        private val membershipStore: AlbumMembershipLocalStore,
        private val localMetaStore: AlbumLocalMetaStore,
        private val lifecycleBatchStore: AlbumLifecycleBatchStore,
    ) {
        // The removals run one after another with no rollback, so if a call throws, the stores
        // cleared before it stay cleared and the later ones are not reached.
        suspend fun apply(
            albumId: String,
            familyId: String,
        ) {
            pendingCreateStore.remove(albumId, familyId)
            pendingDeleteStore.remove(albumId, familyId)
            detailSnapshotStore.remove(albumId)
            membershipStore.deleteAllMembership(albumId)
            localMetaStore.delete(albumId)
            lifecycleBatchStore.dismissAllActiveAiBatches(albumId)
        }
    }
