package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.ForegroundWorkCoordinator
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Publishes an album's locally pinned cover as its server cover once the pinned photo is a
 * synced member with a server fingerprint, retrying on [schedule].
 */
@Singleton
class AlbumPinnedCoverPublishService @Inject constructor(
    private val pinSource: AlbumPinnedCoverSource,
    private val membershipStore: AlbumMembershipLocalStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val repository: SysaTraRepository,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val networkMonitor: NetworkMonitor,
) {
    internal var schedule = AlbumPinnedCoverSchedule()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Starts publishing when the album has a pinned cover; does nothing otherwise. */
    suspend fun enqueueIfNeeded(albumId: String) {
        if (albumId.isBlank()) return
        val localId = pinSource.pinnedLocalAssetId(albumId) ?: return
        scope.launch { publish(albumId, localId) }
    }

    /** Returns true once the server took the cover; false when it refused or attempts ran out. */
    internal suspend fun publish(albumId: String, localId: String): Boolean {
        delay(schedule.startDelayMs)
        for (attempt in 0 until schedule.maxAttempts) {
            if (attempt > 0) delay(schedule.retryDelayMs)
            if (!networkMonitor.currentIsOnline() || !foregroundWorkCoordinator.canRunNetworkUpload) continue
            // The server takes only a photo that is already in the album.
            val row = membershipStore.rowsFor(albumId).firstOrNull { it.localAssetId == localId } ?: return false
            if (row.parsedSyncState != AlbumMembershipSyncState.Synced) continue
            val fingerprintId = fingerprintSync.fingerprintIdsForLocalIds(listOf(localId))[localId] ?: continue
            try {
                repository.setAlbumCover(albumId, fingerprintId)
                return true
            } catch (e: ApiException) {
                if (e.code in 400..499) return false
            } catch (e: Exception) {
                // Network failure: try again after the retry delay.
            }
        }
        return false
    }
}
