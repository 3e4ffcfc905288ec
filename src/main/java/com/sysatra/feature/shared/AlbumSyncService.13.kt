package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.model.SharingAccessError
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val localWipe: SharedAlbumLocalWipe,
) {
    // Flushes pending photo removals for an album and reconciles fingerprints with the server.
    private suspend fun flushRemoves(
        records: List<AlbumMembershipLocalRow>,
        albumId: String,
        familyId: String,
        viaAlbumContribute: Boolean,
    ): Boolean {
        val localIds = records.map { it.localAssetId }
        return try {
            fingerprintSync.syncLocalIds(localIds)
            val resolved = fingerprintSync.fingerprintIdsForLocalIds(localIds).toMutableMap()
            for (record in records) {
                val fingerprintId = record.fingerprintId.takeIf { it.isNotBlank() }
                    ?: membershipStore.fingerprintId(albumId, record.localAssetId)
                if (!fingerprintId.isNullOrBlank()) {
                    // Fingerprints from fingerprintSync take precedence over those stored on the
                    // rows.
                    resolved.putIfAbsent(record.localAssetId, fingerprintId)
                }
            }
            val missing = localIds.filter { resolved[it].isNullOrBlank() }
            if (missing.isNotEmpty()) {
                // Best effort: fill the gaps from the server's album detail; failures are ignored.
                runCatching {
                    val albumPhotos = repository.getAlbumDetail(albumId).photos
                    val photosById = albumPhotos
                        .mapNotNull { photo ->
                            val local = photo.localAssetId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                            val fp = photo.fingerprintId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                            local to fp
                        }
                        .toMap()
                    for (localId in missing) {
                        val fp = photosById[localId] ?: continue
                        resolved[localId] = fp
                        membershipStore.updateFingerprint(albumId, localId, fp)
                    }
                }
            }
            // Two local ids can share a fingerprint, so duplicates are dropped before the request.
            val fingerprintIds = localIds.mapNotNull { resolved[it] }.distinct()
            val removed = if (fingerprintIds.isNotEmpty()) {
                if (viaAlbumContribute) {
                    repository.contributeRemovePhotosFromAlbum(albumId, fingerprintIds)
                } else {
                    repository.removePhotosFromAlbum(albumId, fingerprintIds)
                }
                true
            } else if (!viaAlbumContribute) {
                val album = runCatching { repository.getAlbumDetail(albumId) }.getOrNull()
                if (album == null) {
                    false
                } else {
                    val currentUserId = tokenStore.getUserId()
                    // Fingerprints of rows not pending removal are photos that should stay, so
                    // they are never deletion candidates.
                    val syncedFingerprints = membershipStore.rowsFor(albumId)
                        .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
                        .mapNotNull { it.fingerprintId.takeIf { fp -> fp.isNotBlank() } }
                        .toSet()
                    val toDelete = album.photos
                        .filter { photo ->
                            val fp = photo.fingerprintId?.takeIf { it.isNotBlank() } ?: return@filter false
                            // When both the current user and the uploader are known, only the
                            // user's own uploads qualify.
                            fp !in syncedFingerprints &&
                                (currentUserId.isNullOrBlank() ||
                                    photo.uploadedBy.isNullOrBlank() ||
                                    photo.uploadedBy == currentUserId)
                        }
                        .mapNotNull { it.fingerprintId }
                        .distinct()
                    // The fallback deletes only when the unmatched server photos match the pending
                    // local rows one for one. Two pending rows and two unmatched photos means both
                    // are removed. Three unmatched photos means nothing is removed, false is
                    // returned and the rows stay.
                    if (toDelete.isNotEmpty() && toDelete.size == localIds.size) {
                        repository.removePhotosFromAlbum(albumId, toDelete)
                        true
                    } else {
                        // Nothing left on the server counts as done; a partial match does not.
                        toDelete.isEmpty()
                    }
                }
            } else {
                // The contribute path has no fallback, so the rows are kept for a later attempt.
                false
            }
            // On false, every local row is left in place so the removal can be retried.
            if (!removed) return false
            for (localId in localIds) {
                membershipStore.deleteRecord(albumId, localId)
            }
            if (fingerprintIds.isNotEmpty()) {
                // Runs only when removal went by fingerprint, not by the server-side fallback.
                membershipStore.resetShareSyncedForUnsharedLocalIds(localIds)
            }
            true
        } catch (e: ApiException) {
            val accessError = if (viaAlbumContribute) {
                SharingAccessError.map(e.code, e.message)
            } else {
                null
            }
            when {
                // A terminal access error in contribute mode wipes the local album and counts as
                // done.
                accessError != null && e.code in TERMINAL_ACCESS_CODES -> {
                    membershipStore.purgeOrphanContributorAlbum(albumId)
                    val title = detailSnapshotStore.lastTitle(albumId)
                    localWipe.purge(albumId, accessError, title)
                    true
                }
                // Treats 404 as already removed on the server, so only the local rows are dropped.
                e.code == 404 -> {
                    for (localId in localIds) {
                        membershipStore.deleteRecord(albumId, localId)
                    }
                    true
                }
                else -> false
            }
        }
    }

}
