/*
 * Finds albums whose memberships still lack their paired motion video and uploads those videos in
 * batches. Both public drain entry points check `canDrain`, then run a private per-album loop.
 * That loop checks foreground permission and the album's live-motion policy, binds fingerprints,
 * and then repeatedly reads unsynced rows. It filters them to live or motion photos that are not
 * hard-failed and hands up to `BATCH_SIZE` of them to `uploadOne`. Each upload first probes the
 * server, and only if the video is absent does it export, encrypt and send it. Two guards prevent
 * overlap: `drainInFlight` allows one drain per album and `inflightKeys` allows one upload per
 * fingerprint.
 */
package com.sysatra.feature.shared

import android.util.Log

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.LiveMotionDisplayPolicy
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.MediaBlobCrypto
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ForegroundWorkKind
import com.sysatra.feature.common.MotionPhotoHints
import com.sysatra.feature.common.ShareUploadErrorClassifier
import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.TransferNetworkPolicy
import com.sysatra.feature.common.TransferSyncCircuitBreaker

import dagger.Lazy

import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Uploads paired live-photo **video** blobs after still images are synced.
 */
@Singleton
class AlbumLiveMotionDrain @Inject constructor(
    private val repository: SysaTraRepository,
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val exporter: LiveMotionExporter,
    private val networkMonitor: NetworkMonitor,
    private val albumSyncService: Lazy<AlbumSyncService>,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val failureLedger: ShareUploadFailureLedger,
    private val database: SysaTraDatabase,
) {
    /**
     * Serialises access to `inflightKeys`, which is a plain set; the lock is held only for the add
     * or remove, never across an upload.
     */
    private val inflight = Mutex()
    /**
     * Holds keys of the form "livemotion|<fingerprint>" for uploads in progress; a second attempt
     * on a held key gives up instead of waiting.
     */
    private val inflightKeys = mutableSetOf<String>()
    /**
     * Holds the album ids that have a drain loop running; a second drain call for the same album
     * returns at once rather than queueing.
     */
    private val drainInFlight = ConcurrentHashMap.newKeySet<String>()

    /**
     * Answers true at the first eligible row found; it answers false while the breaker is open,
     * and it looks at no more than `SCAN_LIMIT` rows per album.
     */
    suspend fun hasPendingLiveMotionUploads(): Boolean {
        if (TransferSyncCircuitBreaker.isOpen()) return false
        val hardFailed = failureLedger.hardFailedLocalIds()
        for (albumId in albumIdsNeedingLiveMotionUpload()) {
            val unsynced = membershipStore.liveMotionUnsyncedMemberships(albumId, SCAN_LIMIT)
            val live = livePhotoLocalIds(unsynced.map { it.localAssetId })
            // The `return` inside `forEach` exits the whole function, not just the lambda.
            unsynced
                .filter { it.localAssetId in live && it.localAssetId !in hardFailed }
                .forEach { return true }
        }
        return false
    }

    suspend fun drainAllLiveMotion(familyId: String?) {
        if (!canDrain()) return
        withContext(Dispatchers.IO) {
            for (albumId in albumIdsNeedingLiveMotionUpload()) {
                // Any album that is not a contributor album is sent to the family endpoints.
                val familyPath = !isContributorAlbum(albumId)
                drainLiveMotionForAlbum(albumId, familyId, familyPath)
            }
        }
    }

    suspend fun drainLiveMotionForAlbum(albumId: String, familyId: String? = null) {
        if (!canDrain()) return
        val familyPath = !isContributorAlbum(albumId)
        drainLiveMotionForAlbum(albumId, familyId, familyPath)
    }

    /**
     * The loop stops when uploads are deferred, no unsynced rows remain, filtering leaves nothing,
     * or a whole pass uploads nothing; that last exit keeps failing rows from spinning forever.
     */
    private suspend fun drainLiveMotionForAlbum(albumId: String, familyId: String?, familyPath: Boolean) {
        if (!drainInFlight.add(albumId)) return
        try {
            if (!ensureCanRunNetworkUpload(albumId, familyId, familyPath)) return
            if (!albumAllowsLiveMotion(albumId)) return
            val membershipRows = membershipStore.rowsFor(albumId)
            // Runs before the loop because `uploadOne` skips any row whose `fingerprintId` is
            // blank.
            fingerprintSync.bindFingerprintsToMembership(
                albumId,
                membershipRows.map { it.localAssetId },
            )
            while (true) {
                // Rechecked on every pass because foreground state can change during a long drain.
                if (!ensureCanRunNetworkUpload(albumId, familyId, familyPath)) return
                val unsynced = membershipStore.liveMotionUnsyncedMemberships(albumId, SCAN_LIMIT)
                if (unsynced.isEmpty()) return

                val livePhotoIds = livePhotoLocalIds(unsynced.map { it.localAssetId })
                val hardFailed = failureLedger.hardFailedLocalIds()
                // For example, 500 unsynced rows containing 30 live photos, 5 of them hard-failed,
                // leave 25 eligible rows, and the first 20 are taken.
                val batch = unsynced
                    .filter { it.localAssetId in livePhotoIds && it.localAssetId !in hardFailed }
                    .take(BATCH_SIZE)
                if (batch.isEmpty()) return

                var uploadedThisPass = 0
                for (row in batch) {
                    // Checked per row because transient failures inside `uploadOne` can open the
                    // breaker mid-batch.
                    if (TransferSyncCircuitBreaker.isOpen()) return
                    if (uploadOne(albumId, row, familyPath)) {
                        uploadedThisPass++
                    }
                }
                if (uploadedThisPass == 0) return
            }
        } finally {
            drainInFlight.remove(albumId)
        }
    }

    private suspend fun uploadOne(
        albumId: String,
        membership: AlbumMembershipLocalRow,
        familyPath: Boolean,
    ): Boolean {
        // A missing fingerprint counts as not uploaded for this pass.
        val fingerprint = membership.fingerprintId.takeIf { it.isNotBlank() } ?: return false
        val localAssetId = membership.localAssetId
        // A row that is already synced counts as success; a row whose still image is not synced
        // yet is left for a later drain.
        if (membership.isLiveMotionSynced) return true
        if (!membership.isShareImageSynced) return false

        // Guards against uploading the same fingerprint concurrently.
        val flightKey = "livemotion|$fingerprint"
        // If another coroutine holds the same fingerprint, this row is skipped as not uploaded.
        if (!beginInflight(flightKey)) return false
        try {
            return try {
                // The early returns inside this block still pass through the outer `finally`, so
                // the flight key is always released.
                if (isBlockedByWifi(albumId)) return false
                // A failed probe is treated as "not present" and falls through to a real upload;
                // cancellation is rethrown so that `runCatching` does not swallow it.
                val alreadyInFamily = runCatching {
                    if (familyPath) {
                        repository.probeFamilyLiveMotionAlreadyPresent(fingerprint)
                    } else {
                        repository.probeContributeLiveMotionAlreadyPresent(albumId, fingerprint)
                    }
                }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
                // The server already has the video, so the row is marked synced without exporting,
                // and the failure ledger is left untouched.
                if (alreadyInFamily) {
                    membershipStore.markLiveMotionSynced(albumId, localAssetId)
                    albumSyncService.get().nudgePendingFlushAfterShareUpload(albumId, listOf(localAssetId))
                    return true
                }

                // A null export means not uploaded, with nothing recorded in the ledger.
                val pairedBytes = exporter.exportPairedVideo(localAssetId) ?: return false
                Log.i(
                    TAG,
                    "upload album=$albumId localId=$localAssetId fp=$fingerprint " +
                        "bytes=${pairedBytes.size} qtId=${LivePhotoQuickTimeMetadata.hasContentIdentifier(pairedBytes)} " +
                        "major=${LivePhotoQuickTimeMetadata.majorBrand(pairedBytes)}",
                )
                val payload = MediaBlobCrypto.encrypt(pairedBytes, MIME_TYPE)
                if (familyPath) {
                    repository.uploadEncryptedLiveMotion(fingerprint, payload)
                } else {
                    repository.contributeEncryptedLiveMotion(albumId, fingerprint, payload)
                }
                // The row is marked synced only after the upload call returns, so a thrown error
                // leaves it unsynced for a retry.
                membershipStore.markLiveMotionSynced(albumId, localAssetId)
                albumSyncService.get().nudgePendingFlushAfterShareUpload(albumId, listOf(localAssetId))
                failureLedger.clear(localAssetId)
                true
            } catch (error: ApiException) {
                Log.e(TAG, "live motion upload failed album=$albumId localId=$localAssetId code=${error.code}", error)
                if (!ShareUploadErrorClassifier.isPermanent(error)) {
                    TransferSyncCircuitBreaker.recordTransientFailure()
                }
                failureLedger.record(localAssetId, error)
                false
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e(TAG, "live motion upload failed album=$albumId localId=$localAssetId", error)
                failureLedger.record(localAssetId, error)
                false
            }
        } finally {
            endInflight(flightKey)
        }
    }

    /**
     * Ids that do not parse as `Long` are dropped, so they never count as live photos; hidden
     * assets are excluded, and an asset qualifies through its live flag or a motion hint from its
     * uri.
     */
    private suspend fun livePhotoLocalIds(localIds: List<String>): Set<String> {
        val mediaIds = localIds.mapNotNull(String::toLongOrNull)
        if (mediaIds.isEmpty()) return emptySet()
        return database.localAssetDao().getByMediaIds(mediaIds)
            .filter { it.userHiddenAtMillis == null && (it.isLivePhoto || MotionPhotoHints.fromUriOrDisplayName(it.uri)) }
            .mapTo(mutableSetOf()) { it.mediaId.toString() }
    }

    /**
     * Walks the union of membership and contribute-target albums, skipping duplicates while
     * keeping first-seen order. An album qualifies if it is a contributor or owner-shared album,
     * allows live motion, and has an unsynced row; the limit of 1 keeps that last check cheap.
     */
    private suspend fun albumIdsNeedingLiveMotionUpload(): List<String> {
        val seen = linkedSetOf<String>()
        val result = mutableListOf<String>()
        for (albumId in membershipStore.allAlbumIds() + contributeTargetStore.albumIds()) {
            if (!seen.add(albumId)) continue
            if (!isContributorAlbum(albumId) && !isOwnerSharedAlbum(albumId)) continue
            if (!albumAllowsLiveMotion(albumId)) continue
            val pending = membershipStore.liveMotionUnsyncedMemberships(albumId, 1)
            if (pending.isNotEmpty()) result += albumId
        }
        return result
    }

    /**
     * A missing snapshot passes null to the policy, which then decides the default.
     */
    private suspend fun albumAllowsLiveMotion(albumId: String): Boolean =
        LiveMotionDisplayPolicy.albumAllowsLiveMotion(
            detailSnapshotStore.load(albumId)?.includeLiveMotion,
        )

    /**
     * Upload is blocked only when the album policy is Wi-Fi-only, the device is off Wi-Fi, and the
     * cellular override is unset; an album with no snapshot is never blocked.
     */
    private suspend fun isBlockedByWifi(albumId: String): Boolean {
        val snapshot = detailSnapshotStore.load(albumId) ?: return false
        val policies = AlbumPoliciesDefaults.forVisibility(snapshot.visibility)
        if (policies.upload?.wifiOnly != true) return false
        return !networkMonitor.currentIsOnWifi() && !TransferNetworkPolicy.cellularUploadOverride
    }

    /**
     * An album counts as owner-shared when the current user created it and it either has a shared
     * visibility or a sharing audience.
     */
    private suspend fun isOwnerSharedAlbum(albumId: String): Boolean {
        val snapshot = detailSnapshotStore.load(albumId) ?: return false
        return snapshot.createdByCurrentUser && (
            AlbumPoliciesDefaults.Visibility.isSharedWithOthers(snapshot.visibility) ||
                snapshot.hasSharingAudience
            )
    }

    private suspend fun isContributorAlbum(albumId: String): Boolean =
        isContributorAlbum(
            albumId,
            detailSnapshotStore.load(albumId),
            contributeTargetStore,
        )

    /**
     * When network upload is not allowed, a rerun of the same private drain with the same
     * arguments is enqueued and false is returned. The caller's `finally` then frees the album in
     * `drainInFlight`, so the queued run can claim it later.
     */
    private suspend fun ensureCanRunNetworkUpload(
        albumId: String,
        familyId: String?,
        familyPath: Boolean,
    ): Boolean {
        if (foregroundWorkCoordinator.canRunNetworkUpload) return true
        foregroundWorkCoordinator.enqueue(ForegroundWorkKind.LiveMotionDrain, albumId) {
            drainLiveMotionForAlbum(albumId, familyId, familyPath)
        }
        return false
    }

    private suspend fun beginInflight(key: String): Boolean =
        inflight.withLock { inflightKeys.add(key) }

    private suspend fun endInflight(key: String) {
        inflight.withLock { inflightKeys.remove(key) }
    }

    private fun canDrain(): Boolean =
        networkMonitor.currentIsOnline() && !TransferSyncCircuitBreaker.isOpen()

    /**
     * `BATCH_SIZE` caps uploads per pass, and `SCAN_LIMIT` caps the rows read from each
     * unsynced-membership query.
     */
    private companion object {
        const val TAG = "livemotion"
        const val MIME_TYPE = "video/quicktime"
        const val BATCH_SIZE = 20
        const val SCAN_LIMIT = 500
    }
}
