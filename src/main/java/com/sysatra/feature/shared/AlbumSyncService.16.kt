package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val repository: SysaTraRepository,
    private val membershipStore: AlbumMembershipLocalStore
) {
    /**
     * Heals pending album adds against the server: loads the album detail, prunes removed
     * synced members, and heals pending adds that are present on the server.
     * Returns 0 if any step fails.
     */
    private suspend fun healPendingAddsFromServer(albumId: String): Int {
        return try {
            // Taken before the fetch, so the cutoff passed to the prune is never later than the
            // moment the server snapshot was requested.
            val syncStartedAt = System.currentTimeMillis()
            val detail = repository.getAlbumDetail(albumId)
            membershipStore.pruneRemovedSyncedMembers(albumId, detail.removedFingerprintIds, syncStartedAt)
            // Each photo can match by either id; blank ids are dropped.
            val serverFingerprints = detail.photos
                .flatMap { photo ->
                    listOfNotNull(
                        photo.fingerprintId.takeIf { it.isNotBlank() },
                        photo.contentFingerprintId?.takeIf { it.isNotBlank() }
                    )
                }
                .toSet()
            // Photos without a local asset id are skipped; if two photos share one, toMap keeps
            // the later photo's fingerprint.
            val serverLocalAssetFingerprints = detail.photos
                .mapNotNull { photo ->
                    val localAssetId = photo.localAssetId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    localAssetId to photo.fingerprintId
                }
                .toMap()
            membershipStore.healPendingAddsIfPresentOnServer(
                albumId,
                serverFingerprints,
                serverLocalAssetFingerprints
            )
        } catch (e: Exception) {
            0
        }
    }
}
