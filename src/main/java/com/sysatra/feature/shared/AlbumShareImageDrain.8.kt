package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.TransferNetworkPolicy
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumShareImageDrain @Inject constructor(
	private val membershipStore: AlbumMembershipLocalStore,
	private val detailSnapshotStore: AlbumDetailSnapshotStore,
	private val contributeTargetStore: AlbumContributeTargetStore,
	private val fingerprintSync: AlbumFlushFingerprintSync,
	private val networkMonitor: NetworkMonitor,
) {
	private suspend fun isBlockedByWifi(albumId: String): Boolean {
		// No stored snapshot means the album is never blocked.
		val snapshot = detailSnapshotStore.load(albumId) ?: return false
		val wifiOnly = AlbumPoliciesDefaults
			.forVisibility(snapshot.visibility)
			.upload
			?.wifiOnly == true
		// Blocked only when the policy is Wi-Fi-only, the device is off Wi-Fi, and no cellular
		// override is set.
		return wifiOnly &&
			!networkMonitor.currentIsOnWifi() &&
			!TransferNetworkPolicy.cellularUploadOverride
	}

	suspend fun healContributorFingerprintsIfNeeded(albumId: String) {
		val pending = membershipStore.localIdsNeedingContributorShareUpload(albumId, true)
		val missingFingerprint = pending.filter { membershipStore.fingerprintId(albumId, it).isNullOrBlank() }
		// Skips the sync call when every pending id already has a fingerprint.
		if (missingFingerprint.isEmpty()) return
		fingerprintSync.syncContributeLocalIds(albumId, missingFingerprint, true)
	}

	private suspend fun albumIdsNeedingShareUpload(): List<String> =
		buildList {
			val seen = linkedSetOf<String>()
			for (albumId in contributeTargetStore.albumIds()) {
				if (!isContributorAlbum(albumId)) continue
				if (seen.add(albumId)) add(albumId)
			}
			for (albumId in membershipStore.allAlbumIds()) {
				// Both checks always run; `or` does not short-circuit.
				val eligible = isContributorAlbum(albumId) or isOwnerSharedAlbum(albumId)
				if (!eligible) continue
				// Albums already taken from contribute targets skip the row checks below; each
				// album is listed once, in first-seen order.
				if (!seen.add(albumId)) continue
				val rows = membershipStore.rowsFor(albumId)
				// A row counts as unsynced only when neither its image nor its video share is
				// synced.
				val hasUnsynced = rows.any { !it.isShareImageSynced && !it.isShareVideoSynced }
				val hasBlankFingerprint = rows.any { it.fingerprintId.isBlank() }
				val hasPendingAdd = rows.any { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
				if (hasUnsynced || hasBlankFingerprint || hasPendingAdd) add(albumId)
			}
		}

	private suspend fun isOwnerSharedAlbum(albumId: String): Boolean {
		val detail = detailSnapshotStore.load(albumId) ?: return false
		// Only albums created by the current user qualify.
		if (!detail.createdByCurrentUser) return false
		return detail.visibility.visibilityIsSharedWithOthers() || detail.hasSharingAudience
	}

}
