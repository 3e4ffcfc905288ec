/*
 * Works out which photos in an album grid show an uploading or a failed sync badge.
 * observesShareUploadBadge decides whether an album takes part at all. membershipSetsForAlbum
 * turns this device's membership rows into pending, synced and fingerprint-confirmed id sets,
 * which go into Input together with the inflight and hard-failed ids. derive narrows these to the
 * photos still waiting and splits them into failed and uploading, and badgeForLocalId reads one
 * photo's badge from that result.
 */
package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.model.hasGrantBasedSharedAccess
import com.sysatra.feature.common.AlbumGridSyncBadge

object AlbumDetailSyncBadgeDerive {

    /**
     * Compared with the raw visibility string, so only an exact match counts as a friends album.
     */
    private const val VISIBILITY_FRIENDS = "friends"

    data class Input(
        val isSharedAlbum: Boolean,
        val pendingShareUploadLocalIds: Set<String>,
        val shareImageSyncedLocalIds: Set<String>,
        val fingerprintConfirmedLocalIds: Set<String>,
        val inflightLocalIds: Set<String>,
        val hardFailedLocalIds: Set<String>
    )

    /**
     * The two sets never overlap, because derive removes the failed ids from the uploading set.
     */
    data class DerivedSets(
        val syncUploadingLocalIds: Set<String>,
        val syncFailedLocalIds: Set<String>
    )

    data class MembershipSets(
        val pendingShareUploadLocalIds: Set<String>,
        val shareImageSyncedLocalIds: Set<String>,
        val fingerprintConfirmedLocalIds: Set<String>
    )

    /**
     * Whether this album can have contributor → viewer share backup badges
     * (shared to others or inbound to me).
     */
    fun observesShareUploadBadge(album: AlbumDto, canContribute: Boolean): Boolean {
        if (!album.hasGrantBasedSharedAccess()) {
            // Without grant-based access, an album that is not shared with others never observes
            // badges.
            if (!album.visibility.isSharedWithOthers()) return false
            // Shared non-friends albums and friends albums I own always observe badges.
            if (album.visibility != VISIBILITY_FRIENDS || album.isOwnedByMe == true) return true
        }
        /**
         * Reached with grant-based access, or for a friends album whose isOwnedByMe is false or
         * null; in those cases only contributors observe badges.
         */
        return canContribute
    }

    fun membershipSetsForAlbum(
        isContributor: Boolean,
        membershipRows: List<AlbumMembershipLocalRow>,
        myPhotoLocalIds: Set<String>,
        videoLocalIds: Set<String> = emptySet()
    ): MembershipSets {
        // Rows pending removal and video assets drop out of all three sets.
        val rows = membershipRows.filter { row ->
            row.parsedSyncState != AlbumMembershipSyncState.PendingRemove &&
                row.localAssetId !in videoLocalIds
        }
        return MembershipSets(
            pendingShareUploadLocalIds = if (isContributor) {
                // Contributors count every row that has a fingerprint and no synced share image.
                // Other users count only their own photos that are still in PendingAdd.
                rows.filter { !it.isShareImageSynced && it.fingerprintId.isNotBlank() }
                    .map { it.localAssetId }
                    .toSet()
            } else {
                rows.asSequence()
                    .filter { it.localAssetId in myPhotoLocalIds }
                    .filter { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
                    .filter { it.fingerprintId.isNotBlank() }
                    .map { it.localAssetId }
                    .toSet()
            },
            shareImageSyncedLocalIds = if (isContributor) {
                // Contributors go by the share-image flag, while other users go by the row's
                // Synced state.
                rows.filter { it.isShareImageSynced }.map { it.localAssetId }.toSet()
            } else {
                rows.asSequence()
                    .filter { it.parsedSyncState == AlbumMembershipSyncState.Synced }
                    .map { it.localAssetId }
                    .toSet()
            },
            fingerprintConfirmedLocalIds = rows.filter { it.fingerprintId.isNotBlank() }
                .map { it.localAssetId }
                .toSet()
        )
    }

    fun derive(input: Input): DerivedSets {
        if (!input.isSharedAlbum) {
            return DerivedSets(emptySet(), emptySet())
        }
        // A photo is waiting when it is pending, fingerprint-confirmed and not yet share-synced.
        // For example, pending {a,b}, confirmed {a,b} and synced {b} give {a}.
        val waiting = input.pendingShareUploadLocalIds.filterTo(mutableSetOf()) { localId ->
            localId in input.fingerprintConfirmedLocalIds &&
                localId !in input.shareImageSyncedLocalIds
        }
        val failed = waiting.intersect(input.hardFailedLocalIds)
        // A failure takes precedence: an id that is both inflight and hard-failed lands only in
        // the failed set.
        val uploading = waiting.intersect(input.inflightLocalIds) - failed
        return DerivedSets(
            syncUploadingLocalIds = uploading,
            syncFailedLocalIds = failed
        )
    }

    fun badgeForLocalId(
        localAssetId: String?,
        derived: DerivedSets
    ): AlbumGridSyncBadge? {
        // A null or blank id gets no badge.
        val localId = localAssetId?.takeIf { it.isNotBlank() } ?: return null
        return when {
            localId in derived.syncFailedLocalIds -> AlbumGridSyncBadge.Failed
            localId in derived.syncUploadingLocalIds -> AlbumGridSyncBadge.Uploading
            else -> null
        }
    }
}
