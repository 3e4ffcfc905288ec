/*
 * Shrinks an album's local membership by removing the member ids that AlbumRollingFifo reports as
 * overflowing. trimIfNeeded first asks AlbumRollingFifo whether the album qualifies, using the
 * album's detail snapshot, the contributor check and the cached rolling album id. Only when it
 * qualifies does trimIfNeeded load membership rows, fetch grid projections for their media ids and
 * pass both to AlbumRollingFifo. The chosen ids are then removed through the membership store.
 */
package com.sysatra.feature.shared

import com.sysatra.core.database.AlbumRollingFifo
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumRollingFifoEnforcer @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val snapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val rollingAlbumIdStore: RollingAlbumIdStore,
    private val database: SysaTraDatabase,
) {
    suspend fun trimIfNeeded(albumId: String): Int {
        if (albumId.isBlank()) return 0
        val detailSnapshot = snapshotStore.load(albumId)
        val contributeTarget = isContributorAlbum(albumId, detailSnapshot, contributeTargetStore)
        if (
            !AlbumRollingFifo.shouldTrimOwnedAlbum(
                albumId = albumId,
                cachedRollingAlbumId = rollingAlbumIdStore.cachedRollingAlbumId(),
                snapshotType = detailSnapshot?.type,
                createdByCurrentUser = detailSnapshot?.createdByCurrentUser,
                isContributor = contributeTarget,
            )
        ) {
            return 0
        }

        // Rows already pending removal are left out, so they are not counted as live members.
        val stored = membershipStore.rowsFor(albumId)
            .filterNot { it.parsedSyncState == AlbumMembershipSyncState.PendingRemove }
            .map { row ->
                AlbumRollingFifo.Member(
                    localAssetId = row.localAssetId,
                    addedSequence = row.addedSequence,
                )
            }
        // Ids that do not parse as Long get no grid lookup, but they stay in liveMembers.
        val mediaIds = stored.mapNotNull { it.localAssetId.toLongOrNull() }
        val gridByMediaId = database.localAssetDao().getGridProjectionByMediaIdsSafe(mediaIds).associateBy { it.mediaId }
        val overflowIds = AlbumRollingFifo.overflowingLocalAssetIds(
            liveMembers = stored,
            assetsById = gridByMediaId,
        )
        // Returns 0 when nothing overflows; otherwise returns the count that applyRemoves reports.
        if (overflowIds.isEmpty()) return 0
        return membershipStore.applyRemoves(albumId, overflowIds)
    }
}
