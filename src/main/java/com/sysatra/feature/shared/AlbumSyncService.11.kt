package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ForegroundWorkKind
import com.sysatra.feature.common.ShareVideoContract
import com.sysatra.feature.common.TransferSyncCircuitBreaker
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
  private val tokenStore: AuthTokenStore,
  private val membershipStore: AlbumMembershipLocalStore,
  private val detailSnapshotStore: AlbumDetailSnapshotStore,
  private val contributeTargetStore: AlbumContributeTargetStore,
  private val fingerprintSync: AlbumFlushFingerprintSync,
  private val networkMonitor: NetworkMonitor,
  private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
  private val cloudSyncPreferenceStore: AlbumCloudSyncPreferenceStore,
) {

  fun scheduleAlbumFlush(albumId: String) {
    foregroundWorkCoordinator.enqueue(
      ForegroundWorkKind.AlbumServerSync,
      albumId,
    ) {
      // Reading the family inside the block means the flush uses the family current when the block
      // runs, not when it was scheduled.
      val familyId = tokenStore.getFamily()?.id
      flushAlbum(albumId, familyId)
    }
  }

  suspend fun ensureContentFingerprints(localIds: List<String>): Int =
    fingerprintSync.syncLocalIds(localIds)

  private suspend fun resolveCacheBucket(): String =
    AlbumPendingCreateScope.resolve(
      tokenStore.getFamily()?.id,
      tokenStore.getUserId(),
    )

  private suspend fun canFlush(): Boolean {
    if (!networkMonitor.currentIsOnline()) return false
    val token = tokenStore.getAccessToken()
    // A null or blank token blocks a flush just as being offline does.
    if (token.isNullOrBlank()) return false
    if (TransferSyncCircuitBreaker.isOpen()) return false
    return true
  }

  /** 共享或云同步开时才上传成员。 */
  suspend fun shouldSyncAlbumMembershipToCloud(albumId: String): Boolean {
    // Shared albums sync membership even with the cloud-sync preference off.
    if (albumIsSharedWithOthers(albumId)) return true
    return cloudSyncPreferenceStore.isEnabled()
  }

  suspend fun albumIsSharedWithOthers(albumId: String): Boolean {
    // A stored snapshot decides on its own; the contribute-target list is consulted only when no
    // snapshot exists.
    detailSnapshotStore.load(albumId)?.let { snapshot ->
      return albumSnapshotUsesSharedContentPipeline(snapshot)
    }
    return contributeTargetStore.contains(albumId)
  }

  // Videos that can never join the album: all of them when the album excludes video,
  // otherwise only those longer than the share cap.
  private suspend fun neverEnrollableVideoLocalIds(
    albumId: String,
    among: Collection<String>? = null,
  ): Set<String> {
    // A null `among` means the album's visible rows; an empty `among` is used as given and returns
    // an empty set.
    val visibleIds =
      among?.toList()
        ?: membershipStore.visibleMembershipRows(albumId).map { it.localAssetId }
    if (visibleIds.isEmpty()) return emptySet()
    val videoIds = fingerprintSync.videoLocalIds(visibleIds)
    if (videoIds.isEmpty()) return emptySet()
    if (!albumIncludeVideo(albumId)) {
      return videoIds
    }
    val durations = fingerprintSync.durationMsByLocalId(videoIds)
    return videoIds.filterTo(mutableSetOf()) { localId ->
      ShareVideoContract.durationExceedsCapMs(durations[localId] ?: 0L)
    }
  }

  private suspend fun albumIncludeVideo(albumId: String): Boolean = true

}
