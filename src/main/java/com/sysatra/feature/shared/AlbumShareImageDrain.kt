package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.common.DeviceIdProvider
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.ShareUploadProgressReporter
import com.sysatra.feature.common.ShareVideoUploadGate
import com.sysatra.feature.common.TransferSyncCircuitBreaker
import dagger.Lazy
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class AlbumShareImageDrain @Inject constructor(
    private val repository: SysaTraRepository,
    internal val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val shareImageExporter: ShareImageExporter,
    private val networkMonitor: NetworkMonitor,
    private val albumSyncService: Lazy<AlbumSyncService>,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val progressReporter: ShareUploadProgressReporter,
    private val pendingCounter: ShareUploadPendingCounter,
    private val failureLedger: ShareUploadFailureLedger,
    private val database: SysaTraDatabase,
    private val deviceIdProvider: DeviceIdProvider,
    private val familyShareNotifier: FamilyShareNotifier,
    private val groupShareNotifier: GroupShareNotifier,
) {
    private val inflight = ShareUploadInflight()

    // Album ids whose share image drain is currently running.
    private val drainInFlight = ConcurrentHashMap.newKeySet<String>()

    suspend fun hasPendingShareUploads(): Boolean {
        // An open circuit breaker reports no pending work, even when unsynced rows exist.
        if (TransferSyncCircuitBreaker.isOpen()) return false
        val hardFailed = failureLedger.hardFailedLocalIds()
        val contributorAlbums = albumIdsNeedingShareUpload()
        for (albumId in contributorAlbums) {
            // BATCH_SIZE bounds the rows checked per album.
            val rows = membershipStore.shareImageUnsyncedMemberships(albumId, BATCH_SIZE)
            val candidates = rows.map { it.localAssetId }
            val videoIds = fingerprintSync.videoLocalIds(candidates)
            for (row in rows) {
                val isVideo = row.localAssetId in videoIds
                // Video rows that the gate keeps out of share image upload do not count as
                // pending.
                if (ShareVideoUploadGate.shouldSkipShareImageUpload(
                        isVideo = isVideo,
                        isVideoSynced = row.isShareVideoSynced,
                    )
                ) {
                    continue
                }
                // Hard-failed assets are left out so they cannot keep this check returning true.
                if (row.localAssetId in hardFailed) continue
                // One eligible row is enough, and the scan stops here.
                return true
            }
        }
        return false
    }

    suspend fun drainAllContributorAlbumShareImages(familyId: String) {
        if (!canDrain()) return
        withContext(Dispatchers.IO) {
            val albumIds = albumIdsNeedingShareUpload()
            Log.i(TAG, "drainAllContributor START albums=${albumIds.size}")
            // This path does not take drainInFlight, so it can run alongside a single-album drain
            // for one of these albums.
            runShareUploadCycle {
                uploadContributorAlbumShares(albumIds, familyId)
            }
        }
    }

    suspend fun drainShareImagesForAlbum(albumId: String, familyId: String? = null) {
        if (!canDrain()) return
        if (!isContributorAlbum(albumId)) return
        withContext(Dispatchers.IO) {
            // A second call for the same album while one is running returns at once, so the same
            // rows are not uploaded twice.
            if (!drainInFlight.add(albumId)) return@withContext
            try {
                runShareUploadCycle {
                    uploadAlbumShares(albumId, familyId)
                }
            } finally {
                // Done in finally so a thrown upload error does not leave the album blocked from
                // draining again.
                drainInFlight.remove(albumId)
            }
        }
    }

    private companion object {
        const val BATCH_SIZE = 100
        const val EMBEDDING_MODEL = "cnclip_vitl_v1"
        const val TAG = "shareupload"
    }
}
