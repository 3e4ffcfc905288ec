package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.model.SharingAccessError
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
public class AlbumSyncService @Inject constructor(
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val localWipe: SharedAlbumLocalWipe,
    private val networkMonitor: NetworkMonitor,
) {

    /**
     * Remove photos the current user uploaded to a shared album they own when this device
     * holds no member/contributor intent for that asset. Returns true when photos were removed.
     */
    public suspend fun reconcileOwnedSharedAlbumOrphans(albumId: String): Boolean {
        if (!networkMonitor.currentIsOnline() || albumId.isBlank()) return false
        if (isContributorAlbum(albumId)) return false
        if (!albumIsSharedWithOthers(albumId)) return false

        val snapshot = detailSnapshotStore.load(albumId)
        if (snapshot != null && !snapshot.createdByCurrentUser) return false
        // A missing snapshot does not block; only a cached one can veto, by being another user's
        // or not "rolling".
        if (snapshot != null && snapshot.type != "rolling") return false

        val userId = tokenStore.getUserId()?.takeIf { it.isNotBlank() } ?: return false

        return try {
            val detail = repository.getAlbumDetail(albumId)
            val localRows = buildList {
                // Rows pending removal no longer count as intent, so their photos can become
                // orphans.
                membershipStore.rowsFor(albumId).forEach { row ->
                    if (row.parsedSyncState != AlbumMembershipSyncState.PendingRemove) add(row)
                }
            }
            // With no live local rows there is nothing to match against, so nothing is removed
            // rather than treating every photo as an orphan.
            if (localRows.isEmpty()) return false
            val localFingerprints = localRows.mapNotNull { it.fingerprintId.takeIf(String::isNotBlank) }.toSet()
            val localLocalIds = localRows.map { it.localAssetId }.toSet()

            // Photos with a blank fingerprint are never removed; each fingerprint is sent once.
            val orphans = detail.photos
                .asSequence()
                .filter { photo ->
                    val fp = photo.fingerprintId.takeIf(String::isNotBlank) ?: return@filter false
                    if (fp in localFingerprints) return@filter false
                    val localId = photo.localAssetId
                    // A match on either fingerprint or local asset id keeps the photo.
                    if (!localId.isNullOrBlank() && localId in localLocalIds) return@filter false
                    photo.uploadedBy == userId
                }
                .map { it.fingerprintId }
                .distinct()
                .toList()

            if (orphans.isEmpty()) {
                false
            } else {
                repository.removePhotosFromAlbum(albumId, orphans)
                true
            }
        } catch (_: ApiException) {
            false
        }
    }

    /** Re-checks access for every contribute target album; revoked albums may be purged. */
    public suspend fun reconcileContributorAlbumAccess() {
        if (!networkMonitor.currentIsOnline()) return
        for (albumId in contributeTargetStore.albumIds()) {
            reconcileAlbum(albumId)
        }
    }

    public suspend fun reconcileAlbum(albumId: String) {
        if (!networkMonitor.currentIsOnline() || albumId.isBlank()) return
        // A successful fetch returns at once; only an ApiException reaches the purge check below.
        val error = try {
            repository.getAlbumDetail(albumId)
            return
        } catch (exc: ApiException) {
            exc
        }
        // Errors that SharingAccessError does not map to a title leave local data untouched; only
        // mapped access errors purge.
        val title = SharingAccessError.map(error.code, error.message) ?: return
        localWipe.purge(
            albumId = albumId,
            error = title,
            lastTitle = detailSnapshotStore.lastTitle(albumId),
        )
    }

}
