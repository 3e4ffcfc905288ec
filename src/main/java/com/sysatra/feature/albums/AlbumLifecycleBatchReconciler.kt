/*
 * Rebuilds AI photo batches for each album the user can contribute to that has a rule and a
 * completed initial review. It waits for the grid scroll gate to go idle before any work. For each
 * album, it builds candidates, takes up to five, infers a profile and checks it against dismissed
 * profiles. It then either dismisses the album's active AI batches or upserts one batch and marks
 * those photos as suggested.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.GridScrollPerformanceGate

object AlbumLifecycleBatchReconciler {

    suspend fun reconcileSmartAlbumAiBatches(
        albums: List<AlbumDto>,
        currentUserId: String?,
        repository: SysaTraRepository,
        database: SysaTraDatabase,
        batchStore: AlbumLifecycleBatchStore,
        localMetaStore: AlbumLocalMetaStore,
        recommendationStateStore: PhotoRecommendationStateStore,
        recommendationService: AlbumLifecycleRecommendationService
    ) {
        // A null or blank user id ends the call before any store is read.
        val userId = currentUserId?.takeUnless { it.isBlank() } ?: return
        val eligibleAlbums = albums.filter { album ->
            album.effectiveCanContribute() &&
                localMetaStore.ruleFor(userId, album.id) != null &&
                localMetaStore.initialReviewCompleted(userId, album.id)
        }
        // Returning here skips the idle wait when no album qualifies.
        if (eligibleAlbums.isEmpty()) return
        GridScrollPerformanceGate.waitUntilIdle()

        eligibleAlbums.forEach { album ->
            val oldCandidates = SmartAlbumRuleCandidateBuilder.buildAiCandidates(
                album,
                userId,
                repository,
                database,
                localMetaStore,
                recommendationStateStore,
                recommendationService
            )
            // With no candidates, active AI batches for this album and user are dismissed instead
            // of staying stale.
            if (oldCandidates.isEmpty()) {
                batchStore.dismissActiveAiBatches(album.id, userId)
                return@forEach
            }

            // At most five candidates form one AI batch
            val batchCandidates = oldCandidates.take(5)
            val profile = AlbumInferenceProfiler.inferProfile(batchCandidates)
            // A dismissed profile suppresses the batch and also clears any active one.
            if (recommendationService.isProfileDismissed(album.id, profile)) {
                batchStore.dismissActiveAiBatches(album.id, userId)
                return@forEach
            }
            val candidateAssetIds = batchCandidates.map { it.mediaId.toString() }
            // Candidates without a server fingerprint are left out of this list only, so it can be
            // shorter than candidateAssetIds.
            val candidateServerFingerprintIds = batchCandidates.mapNotNull { it.serverFingerprintId }
            batchStore.upsertAiBatch(
                albumId = album.id,
                contributorUserId = userId,
                photoLocalIds = candidateAssetIds,
                photoFingerprintIds = candidateServerFingerprintIds,
                inferenceProfile = profile
            )
            recommendationStateStore.markSuggestedForAlbum(candidateAssetIds, album.id)
        }
    }
}
