/*
 * Gathers the local asset ids still waiting to upload to albums the user contributes to. It merges
 * them across albums into one de-duplicated set, which ShareUploadAmbientLifecycle uses for its
 * idle reconcile.
 */
package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ShareUploadPendingCounter @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
) {
    suspend fun countUniquePendingLocalIds(): Int = collectUniquePendingLocalIds().size

    suspend fun collectUniquePendingLocalIds(): Set<String> {
        // The set drops an asset that is pending in several albums, so it counts only once, and it
        // keeps first-seen order.
        val ids = LinkedHashSet<String>()
        for (albumId in membershipStore.allAlbumIds()) {
            if (!isContributorAlbum(albumId)) {
                continue
            }
            // Each album contributes at most PendingScanCap rows.
            membershipStore.shareImagePendingMemberships(albumId, PendingScanCap, true).forEach { row ->
                ids.add(row.localAssetId)
            }
        }
        return ids
    }

    /**
     * Delegates to a top-level isContributorAlbum overload, passing the album's stored detail
     * snapshot and the contribute target store.
     */
    private suspend fun isContributorAlbum(albumId: String): Boolean =
        isContributorAlbum(albumId, detailSnapshotStore.load(albumId), contributeTargetStore)

    companion object {
        /** Upper bound on pending rows read per album. */
        const val PendingScanCap = 100_000
    }
}
