/*
 * Adds photos to a smart album automatically, once per user and album. runIfNeeded checks the
 * completion and initial-review flags in localMetaStore, builds one round of AI candidates, and
 * passes the first directEnrollCount of them to enrollMatched. It stores up to five of the
 * leftover candidates as a suggestion batch and only then sets the completion flag. enrollMatched
 * always queues a local add first and calls the server only when that call can go through.
 * Person-share albums that still have no visible members skip the gate, so they can be retried.
 */
package com.sysatra.feature.albums

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.SmartAlbumRule
import com.sysatra.core.model.addsViaContribute
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.shared.AlbumSyncService
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 智能相册首次自动纳入：一次 AI 召回 → enqueue local add → 余量 5 张建议 → 打完成标记。
 * 候选不足时也不循环续杯。
 */
@Singleton
class AlbumFirstAutoEnrollService
    @Inject
    constructor(
        private val database: SysaTraDatabase,
        private val repository: SysaTraRepository,
        private val localMetaStore: AlbumLocalMetaStore,
        private val lifecycleBatchStore: AlbumLifecycleBatchStore,
        private val recommendationStateStore: PhotoRecommendationStateStore,
        private val recommendationService: AlbumLifecycleRecommendationService,
        private val albumSyncService: AlbumSyncService,
        private val pendingCreateStore: AlbumPendingCreateStore,
        private val networkMonitor: NetworkMonitor,
        private val membershipStore: AlbumMembershipLocalStore,
    ) {
        data class Request(
            val userId: String,
            val album: AlbumDto,
            val rule: SmartAlbumRule,
            /** 为 true 时跳过初次审核闸门。 */
            val bypassInitialReviewGate: Boolean = false,
        )

        // ran is false only when a blank id or the gate stops the run; overflowBatchCount is the
        // size of the suggestion batch, which is at most five.
        data class Result(
            val ran: Boolean,
            val enrolledCount: Int = 0,
            val overflowBatchCount: Int = 0,
        )

        suspend fun runIfNeeded(request: Request): Result {
            /**
             * A blank user or album id returns before any store is read or written.
             */
            val userId = request.userId.takeIf { it.isNotBlank() } ?: return Result(ran = false)
            val album = request.album
            val albumId = album.id.takeIf { it.isNotBlank() } ?: return Result(ran = false)
            val completedAt = localMetaStore.firstAutoEnrollCompletedAt(userId, albumId)
            val initialReviewDone = localMetaStore.initialReviewCompleted(userId, albumId)
            val initialGateBlocked =
                !AlbumFirstAutoEnrollGate.shouldRun(
                    firstAutoEnrollCompletedAt = completedAt,
                    initialReviewCompleted = initialReviewDone,
                    bypassInitialReviewGate = request.bypassInitialReviewGate,
                )
            /**
             * True only when the person-share rule applies and the album has no visible local
             * members, so an empty shared album gets another attempt.
             */
            val personShareMissing =
                AlbumFirstAutoEnrollGate.shouldRetryEmptyPersonShare(
                    firstAutoEnrollCompletedAt = completedAt,
                    isPersonShareRule = request.rule.isPersonShareRule,
                    hasVisibleMembers = membershipStore.visibleLocalIds(albumId).isNotEmpty(),
                )
            /**
             * An open gate or a pending person-share retry is enough to continue; the retry path
             * overrides the completion and review gate.
             */
            if (initialGateBlocked && !personShareMissing) {
                return Result(ran = false)
            }

            val candidates =
                SmartAlbumRuleCandidateBuilder.buildAiCandidates(
                    album = album,
                    ownerUserId = userId,
                    repository = repository,
                    database = database,
                    localMetaStore = localMetaStore,
                    recommendationStateStore = recommendationStateStore,
                    recommendationService = recommendationService,
                )
            if (candidates.isEmpty()) {
                Log.i(
                    TAG,
                    "firstAutoEnroll album=$albumId candidates=0 personShare=${request.rule.isPersonShareRule} retry=$personShareMissing",
                )
                // The completion flag stays unset for person-share rules and for retries, so a
                // later call can try again. Other rules mark the album done even with zero
                // candidates, so there is no second round.
                if (!personShareMissing && !request.rule.isPersonShareRule) {
                    localMetaStore.markFirstAutoEnrollCompleted(userId, albumId)
                }
                return Result(ran = true)
            }

            /**
             * The candidates are split by order: if the policy returns 8 for 12 candidates, the
             * first 8 are enrolled and the last 4 become overflow.
             */
            val enrollCount = AIAlbumCreationPolicy.directEnrollCount(candidates.size)
            val enrolled = candidates.take(enrollCount)
            val overflow = candidates.drop(enrollCount)
            val enrolledLocalIds = enrolled.map { it.mediaId.toString() }
            /**
             * Null or blank fingerprints are dropped, so this list can be shorter than
             * enrolledLocalIds; the log reports the gap as missingFp.
             */
            val enrolledFingerprints =
                enrolled.mapNotNull { entity ->
                    entity.serverFingerprintId?.takeIf { it.isNotBlank() }
                }
            Log.i(
                TAG,
                "firstAutoEnroll album=$albumId candidates=${candidates.size} enroll=${enrolled.size} " +
                    "fps=${enrolledFingerprints.size} missingFp=${enrolled.size - enrolledFingerprints.size} " +
                    "personShare=${request.rule.isPersonShareRule} retry=$personShareMissing",
            )
            /**
             * This runs before the completion flag is set, so an unauthorized error thrown here
             * leaves the album unmarked.
             */
            enrollMatched(
                album = album,
                localIds = enrolledLocalIds,
                fingerprintIds = enrolledFingerprints,
            )

            if (overflow.isEmpty()) {
                localMetaStore.markFirstAutoEnrollCompleted(userId, albumId)
                return Result(ran = true, enrolledCount = enrolledLocalIds.size, overflowBatchCount = 0)
            }

            // 余量最多取 5 张作为建议
            val overflowView = overflow.take(5)
            val overflowProfile = AlbumInferenceProfiler.inferProfile(overflowView)
            lifecycleBatchStore.upsertAiBatch(
                albumId = albumId,
                contributorUserId = userId,
                photoLocalIds = overflowView.map { it.mediaId.toString() },
                photoFingerprintIds = overflowView.mapNotNull { it.serverFingerprintId },
                inferenceProfile = overflowProfile,
            )
            /**
             * The same five local ids as the batch are marked as suggested for this album.
             */
            recommendationStateStore.markSuggestedForAlbum(
                photoLocalIds = overflowView.map { it.mediaId.toString() },
                albumId = albumId,
            )
            /**
             * The flag is set only after the batch and the suggestion state are written.
             */
            localMetaStore.markFirstAutoEnrollCompleted(userId, albumId)
            return Result(
                ran = true,
                enrolledCount = enrolledLocalIds.size,
                overflowBatchCount = overflowView.size,
            )
        }

        private suspend fun enrollMatched(
            album: AlbumDto,
            localIds: List<String>,
            fingerprintIds: List<String>,
        ) {
            // With no local ids, neither the local queue nor the server is touched.
            if (localIds.isEmpty()) return
            // The local add is queued whatever the network state, so the photos are added locally
            // even when the server call below is skipped.
            albumSyncService.enqueueLocalAddWithResult(album.id, localIds, existingFingerprintIds = emptySet(), rememberUnindexedForContinuation = false)
            // False when familyId is null or blank, because the null-safe chain compared with true
            // gives false.
            val pendingLocal =
                album.familyId?.takeIf { it.isNotBlank() }?.let { fid ->
                    pendingCreateStore.isPendingCreate(album.id, fid)
                } == true
            // Returns without a server call while the album is still pending creation, while
            // offline, or when there are no fingerprints; only the queued local add remains.
            if (pendingLocal || !networkMonitor.currentIsOnline() || fingerprintIds.isEmpty()) return
            try {
                // The album decides whether photos are contributed or added directly.
                if (album.addsViaContribute()) {
                    repository.contributePhotosToAlbum(album.id, fingerprintIds)
                } else {
                    repository.addPhotosToAlbum(album.id, fingerprintIds)
                }
            } catch (error: ApiException) {
                // Unauthorized errors propagate out through runIfNeeded.
                if (error.isUnauthorized) throw error
                Log.w(TAG, "firstAutoEnroll addPhotos failed album=${album.id} code=${error.code}")
                // Any other API failure is logged and handed to a scheduled flush of the album.
                albumSyncService.scheduleAlbumFlush(album.id)
            }
        }

        private companion object {
            const val TAG = "SysaTra.FirstAutoEnroll"
        }
    }
