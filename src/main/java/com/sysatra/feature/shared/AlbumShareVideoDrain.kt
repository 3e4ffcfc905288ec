/*
 * Uploads share videos for album memberships that are not yet synced. Candidate albums come from
 * the membership and contribute-target stores and are filtered by role, video policy and pending
 * rows. Each album is drained in rounds of up to BATCH_SIZE, and each video is transcoded,
 * encrypted and sent by the family or the contribute path, then marked synced and the sync service
 * is nudged. Two guards apply: drainInFlight allows one drain per album, and the mutex-protected
 * inflightKeys allows one upload per fingerprint. When uploads are not allowed, the album drain is
 * handed to the foreground coordinator, and failures go to the ledger and the circuit breaker.
 */
package com.sysatra.feature.shared

import android.util.Log

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.MediaBlobCrypto
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ForegroundWorkKind
import com.sysatra.feature.common.ShareUploadErrorClassifier
import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.ShareVideoContract
import com.sysatra.feature.common.TransferNetworkPolicy
import com.sysatra.feature.common.TransferSyncCircuitBreaker

import dagger.Lazy

import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 共享视频上传：把共享专辑成员中尚未上传的视频逐个转码、加密并上传，
 * 成功后标记 share video synced 并通知同步服务。
 */
@Singleton
class AlbumShareVideoDrain @Inject constructor(
    private val repository: SysaTraRepository,
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val transcoder: ShareVideoTranscoder,
    private val networkMonitor: NetworkMonitor,
    private val albumSyncService: Lazy<AlbumSyncService>,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val failureLedger: ShareUploadFailureLedger,
    private val database: SysaTraDatabase,
) {
    /**
     * Guards inflightKeys, a plain mutable set, so every read and write of it goes through
     * beginInflight and endInflight.
     */
    private val inflight = Mutex()
    private val inflightKeys = mutableSetOf<String>()
    /**
     * Album ids being drained right now; a second caller for the same album returns at once
     * instead of waiting.
     */
    private val drainInFlight = ConcurrentHashMap.newKeySet<String>()

    /**
     * Applies the same video and not-hard-failed filter as the drain, but without the per-call
     * attempted set, so a video that keeps failing softly still counts as pending. Only the first
     * SCAN_LIMIT unsynced rows of each album are examined.
     */
    suspend fun hasPendingShareVideoUploads(): Boolean {
        if (TransferSyncCircuitBreaker.isOpen()) return false
        val failedIds = failureLedger.hardFailedLocalIds()
        for (albumId in albumIdsNeedingShareVideoUpload()) {
            val unsynced = membershipStore.shareVideoUnsyncedMemberships(
                albumId = albumId,
                limit = SCAN_LIMIT,
            )
            val videoIds = fingerprintSync.videoLocalIds(unsynced.map { it.localAssetId })
            // 与 drainShareVideosForAlbum 的候选过滤条件一致：还有未硬失败的视频才返回 true。
            if (unsynced.any { it.localAssetId in videoIds && it.localAssetId !in failedIds }) {
                return true
            }
        }
        return false
    }

    /**
     * Albums are drained one after another on the IO dispatcher. Any album that is not a
     * contributor album takes the family path, which includes albums the user owns and shares.
     */
    suspend fun drainAllShareVideos(familyId: String) {
        if (!canDrain()) return
        withContext(Dispatchers.IO) {
            for (albumId in albumIdsNeedingShareVideoUpload()) {
                drainShareVideosForAlbum(
                    albumId = albumId,
                    familyId = familyId,
                    isFamilyOnly = !isContributorAlbum(albumId),
                )
            }
        }
    }

    /**
     * Public single-album entry; unlike drainAllShareVideos it does not switch dispatcher.
     */
    suspend fun drainShareVideosForAlbum(albumId: String, familyId: String? = null) {
        if (!canDrain()) return
        drainShareVideosForAlbum(albumId = albumId, familyId = familyId, isFamilyOnly = !isContributorAlbum(albumId))
    }

    private suspend fun drainShareVideosForAlbum(
        albumId: String,
        familyId: String?,
        isFamilyOnly: Boolean,
    ) {
        // This early return must stay outside the try, otherwise the finally of a losing caller
        // would remove the album key that the running drain holds.
        if (!drainInFlight.add(albumId)) return
        try {
        // When uploads are not allowed, the drain is queued with the coordinator and this call
        // stops. The finally then frees the album key so the queued run can take it.
        if (!ensureCanRunNetworkUpload(albumId, familyId, isFamilyOnly)) return
        if (!albumAllowsVideo(albumId)) return
        val snapshot = membershipStore.rowsFor(albumId)
        // Fingerprints are bound before scanning because uploadOne skips any row whose
        // fingerprintId is blank.
        fingerprintSync.bindFingerprintsToMembership(albumId, snapshot.map { it.localAssetId })
        // Local ids tried in this call, excluded from later rounds, so a video that fails without
        // becoming hard-failed is not retried in an endless loop.
        val attempted = mutableSetOf<String>()
        while (true) {
            // Checked again each round, so a drain that loses upload permission partway through
            // queues itself again.
            if (!ensureCanRunNetworkUpload(albumId, familyId, isFamilyOnly)) return
            val unsynced = membershipStore.shareVideoUnsyncedMemberships(albumId, limit = SCAN_LIMIT)
            if (unsynced.isEmpty()) return
            val videoIds = fingerprintSync.videoLocalIds(unsynced.map { it.localAssetId })
            val failedIds = failureLedger.hardFailedLocalIds()
            // 只取视频且未被标记为硬失败的成员。
            val targets = unsynced
                .filter { it.localAssetId in videoIds && it.localAssetId !in failedIds && it.localAssetId !in attempted }
                .take(BATCH_SIZE)
            // Targets are empty when the scanned rows hold no videos, or when every video row is
            // hard-failed or already attempted; each case ends the drain.
            if (targets.isEmpty()) {
                Log.i(
                    "sharevideo",
                    "drain SKIP no-video album=$albumId coverPending=${unsynced.size} videos=${videoIds.size}",
                )
                return
            }

            Log.i(
                "sharevideo",
                "drain START album=$albumId familyPath=$isFamilyOnly videos=${targets.size}",
            )

            var uploaded = 0
            // 逐个顺序转码上传。
            for (membership in targets) {
                // A transient ApiException in uploadOne can open the breaker mid-batch; the
                // remaining rows stay unattempted for a later drain.
                if (TransferSyncCircuitBreaker.isOpen()) return
                attempted.add(membership.localAssetId)
                if (uploadOne(albumId, membership, isFamilyOnly)) uploaded++
            }
            Log.i("sharevideo", "drain BATCH album=$albumId uploaded=$uploaded of ${targets.size}")
            // 本轮有上传成功或整批已满则继续下一轮。
            if (uploaded == 0 && targets.size < BATCH_SIZE) return
        }
        } finally {
            drainInFlight.remove(albumId)
        }
    }

    private suspend fun uploadOne(
        albumId: String,
        membership: AlbumMembershipLocalRow,
        isFamilyOnly: Boolean,
    ): Boolean {
        // Returning false here leaves no ledger entry, so the row is tried again in a later drain
        // call.
        val fingerprintId = membership.fingerprintId.ifBlank { null } ?: return false
        val localAssetId = membership.localAssetId
        // Counted as uploaded even though nothing is sent.
        if (membership.isShareVideoSynced) return true
        // 共享图片须先上传完成。
        if (!membership.isShareImageSynced) {
            return false
        }

        // Keyed by fingerprint, so two rows sharing a fingerprint, even in different albums, never
        // upload together; the second caller gets false.
        val inflightKey = "sharevideo|$fingerprintId"
        if (!beginInflight(inflightKey)) return false
        try {
            // Placed inside the try so the finally still releases the inflight key.
            if (isBlockedByWifi(albumId)) return false
            // Any probe failure counts as not present, so the code goes on to transcode and
            // upload.
            val alreadyPresent = runCatching {
                if (isFamilyOnly) {
                    repository.probeFamilyShareVideoAlreadyPresent(fingerprintId = fingerprintId)
                } else {
                    repository.probeContributeShareVideoAlreadyPresent(
                        albumId = albumId,
                        fingerprintId = fingerprintId,
                    )
                }
            }.getOrDefault(false)
            // The server already holds the video, so it is marked synced and the nudge sent
            // without transcoding.
            if (alreadyPresent) {
                membershipStore.markShareVideoSynced(albumId, localAssetId)
                albumSyncService.get().nudgePendingFlushAfterShareUpload(
                    albumId = albumId,
                    localIds = listOf(localAssetId),
                )
                return true
            }

            // The local asset table is keyed by Long; a non-numeric id cannot be looked up and is
            // skipped without a ledger entry.
            val localAssetIdLong = localAssetId.toLongOrNull()
            if (localAssetIdLong == null) {
                return false
            }
            val entity = database.localAssetDao().getById(localAssetIdLong)
            if (entity == null) {
                return false
            }
            // Checking the stored duration first avoids transcoding a video that is over the cap;
            // the transcoder can still report TooLong on its own.
            if (ShareVideoContract.durationExceedsCapMs(entity.durationMs)) {
                Log.i(
                    "sharevideo",
                    "share video SKIP over-cap album=$albumId localId=$localAssetId durationMs=${entity.durationMs}",
                )
                return false
            }
            when (val outcome = transcoder.transcode(entity.uri)) {
                is ShareVideoTranscoder.Outcome.Transcoded -> {
                    // The inner finally deletes the temporary transcoded file whether the upload
                    // succeeds or throws; exceptions then reach the outer catches.
                    try {
                        // The whole transcoded file is read into memory before encryption.
                        val plain = outcome.file.readBytes()
                        val blob = MediaBlobCrypto.encrypt(plain, mimeType = "video/mp4")
                        if (isFamilyOnly) {
                            repository.uploadEncryptedShareVideo(
                                fingerprintId = fingerprintId,
                                encryptedPackage = blob,
                                durationMs = outcome.durationMs,
                            )
                        } else {
                            repository.contributeEncryptedShareVideo(
                                albumId = albumId,
                                fingerprintId = fingerprintId,
                                encryptedPackage = blob,
                                durationMs = outcome.durationMs,
                            )
                        }
                        // Marking synced happens only after the upload call returned; the nudge
                        // and ledger clear come next.
                        membershipStore.markShareVideoSynced(albumId, localAssetId)
                        // 通知同步服务推进待 flush 的成员。
                        albumSyncService.get().nudgePendingFlushAfterShareUpload(
                            albumId = albumId,
                            localIds = listOf(localAssetId),
                        )
                        failureLedger.clear(localAssetId)
                        return true
                    } finally {
                        outcome.file.delete()
                    }
                }
                // TooLong, Cancelled and ReadFailed return false without a ledger entry, so these
                // videos are tried again in later drains.
                ShareVideoTranscoder.Outcome.TooLong -> {
                    Log.i("sharevideo", "share video SKIP transcode-over-cap album=$albumId localId=$localAssetId")
                    return false
                }
                ShareVideoTranscoder.Outcome.Cancelled -> {
                    Log.i("sharevideo", "share video SKIP transcode-cancelled album=$albumId localId=$localAssetId")
                    return false
                }
                ShareVideoTranscoder.Outcome.ReadFailed -> {
                    Log.e("sharevideo", "share video transcode failed album=$albumId localId=$localAssetId")
                    return false
                }
            }
        } catch (error: ApiException) {
            Log.e("sharevideo", "share video upload failed album=$albumId localId=$localAssetId code=${error.code}", error)
            // Only transient errors feed the circuit breaker; both kinds are recorded, and the
            // ledger decides which local ids count as hard-failed.
            if (!ShareUploadErrorClassifier.isPermanent(error)) {
                TransferSyncCircuitBreaker.recordTransientFailure()
            }
            failureLedger.record(localAssetId, error)
            return false
        } catch (error: CancellationException) {
            // Rethrown before the generic Exception catch so coroutine cancellation propagates
            // instead of being logged and recorded as a failure.
            throw error
        } catch (error: Exception) {
            Log.e("sharevideo", "share video upload failed album=$albumId localId=$localAssetId", error)
            failureLedger.record(localAssetId, error)
            return false
        } finally {
            endInflight(inflightKey)
        }
    }

    /**
     * Rows found here may be non-video assets; the drain filters to videos later.
     */
    private suspend fun albumIdsNeedingShareVideoUpload(): List<String> {
        // 返回贡献者专辑或自有共享专辑中允许视频且尚有视频待传的专辑。
        val seen = mutableSetOf<String>()
        val result = mutableListOf<String>()
        for (albumId in (membershipStore.allAlbumIds() + contributeTargetStore.albumIds())) {
            // Removes albums listed by both stores and keeps first-seen order.
            if (!seen.add(albumId)) continue
            if (!isContributorAlbum(albumId) && !isOwnerSharedAlbum(albumId)) continue
            if (!albumAllowsVideo(albumId)) continue
            // A limit of 1 only asks whether any unsynced row exists.
            if (membershipStore.shareVideoUnsyncedMemberships(albumId, limit = 1).isNotEmpty()) {
                result.add(albumId)
            }
        }
        return result
    }

    /** 只有快照明确关闭视频时才不上传视频。 */
    private suspend fun albumAllowsVideo(albumId: String): Boolean =
        detailSnapshotStore.load(albumId)?.includeVideo != false

    /**
     * With no snapshot the upload is not blocked. It is blocked only when the policy for the
     * album's visibility is wifi-only, the device is off wifi and no cellular override is set.
     */
    private suspend fun isBlockedByWifi(albumId: String): Boolean {
        val snapshot = detailSnapshotStore.load(albumId) ?: return false
        val upload = snapshot.visibility.let { AlbumPoliciesDefaults.forVisibility(it).upload }
        return upload?.wifiOnly == true &&
            !networkMonitor.currentIsOnWifi() &&
            !TransferNetworkPolicy.cellularUploadOverride
    }

    /**
     * Requires a snapshot created by the current user whose visibility is shared with others or
     * which has a sharing audience.
     */
    private suspend fun isOwnerSharedAlbum(albumId: String): Boolean {
        val snapshot = detailSnapshotStore.load(albumId) ?: return false
        if (!snapshot.createdByCurrentUser) return false
        return AlbumPoliciesDefaults.Visibility.isSharedWithOthers(snapshot.visibility) ||
            snapshot.hasSharingAudience
    }

    private suspend fun isContributorAlbum(albumId: String): Boolean {
        val snapshot = detailSnapshotStore.load(albumId)
        // The fully qualified name calls the package-level function of the same name; an
        // unqualified call would resolve to this member and recurse.
        return com.sysatra.feature.shared.isContributorAlbum(albumId, snapshot, contributeTargetStore)
    }

    private suspend fun ensureCanRunNetworkUpload(
        albumId: String,
        familyId: String?,
        isFamilyOnly: Boolean,
    ): Boolean {
        // The queued lambda calls the private drain with the same arguments, skipping canDrain;
        // albumId is the subkey.
        if (foregroundWorkCoordinator.canRunNetworkUpload) return true
        foregroundWorkCoordinator.enqueue(
            kind = ForegroundWorkKind.ShareVideoDrain,
            subkey = albumId,
        ) {
            drainShareVideosForAlbum(albumId, familyId, isFamilyOnly)
        }
        return false
    }

    /**
     * Set.add returns false when the key is already held, which signals that the upload is busy.
     */
    private suspend fun beginInflight(key: String): Boolean =
        inflight.withLock { inflightKeys.add(key) }

    private suspend fun endInflight(key: String) {
        inflight.withLock { inflightKeys.remove(key) }
    }

    /**
     * Checked only at the public entry points; inside a drain the breaker is checked per video and
     * upload permission per round.
     */
    private fun canDrain(): Boolean =
        networkMonitor.currentIsOnline() && !TransferSyncCircuitBreaker.isOpen()

    private companion object {
        const val TAG = "sharevideo"
        // Caps the number of uploads per round; SCAN_LIMIT caps the rows read per membership
        // query.
        const val BATCH_SIZE = 20
        const val SCAN_LIMIT = 500
    }
}
