package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.PublishPersonTagItemDto
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val tokenStore: AuthTokenStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val personTagPublisher: Lazy<PersonTagPublisher>,
) {
    /**
     * 返回每张资产在该相簿内的“人名标签”列表。
     * 无家庭/家庭 ID 为空/获取失败时返回 null。
     */
    suspend fun personTagsForNewAlbum(
        localIds: List<String>,
        fingerprintIds: List<String>,
    ): List<PublishPersonTagItemDto>? {
        // A null or blank family id returns null before the Lazy publisher is obtained, so the
        // publisher is never created without a family.
        val familyId = tokenStore.getFamily()?.id?.takeIf { !it.isNullOrBlank() } ?: return null
        // Any exception from the publisher becomes null, the same result as having no family.
        return runCatching {
            personTagPublisher.get().tagsForNewAlbum(
                familyId,
                localIds,
                fingerprintIds,
            )
        }.getOrNull()
    }

    private suspend fun enqueuePersonTagsAfterLocalAdd(albumId: String) {
        val familyId = tokenStore.getFamily()?.id?.takeIf { !it.isNullOrBlank() } ?: return
        // Failures are swallowed and the result is discarded, so enqueueing never fails the local
        // add.
        runCatching {
            personTagPublisher.get().enqueueOwnedAlbumIfEligible(
                albumId,
                familyId,
            )
        }
    }

    private suspend fun sharedAlbumIdsAmongPending(): Set<String> =
        membershipStore.pendingAlbumIds().filterTo(mutableSetOf()) { albumIsSharedWithOthers(it) }

    suspend fun freezePrivatePendingAdds(): Int =
        membershipStore.freezePendingAddsAsLocal(sharedAlbumIdsAmongPending())

    suspend fun requeuePrivateMembersForSync(): Int {
        val candidate = membershipStore.pendingAlbumIds() + membershipStore.allAlbumIds()
        // Collecting into a set drops ids found in both the pending and full lists, so each album
        // is requeued once.
        val privateIds = candidate
            .filterTo(mutableSetOf()) { albumIsSharedWithOthers(it) }
        return membershipStore.requeueSyncedAsPendingAdd(privateIds)
    }

    // Delegates to the top-level gate in this package, not to this member.
    private suspend fun isContributorAlbum(albumId: String): Boolean =
        com.sysatra.feature.shared.isContributorAlbum(
            albumId,
            detailSnapshotStore.load(albumId),
            contributeTargetStore,
        )
}
