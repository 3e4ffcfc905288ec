/*
 * Coordinates AI-suggested album batches between a batch store and a per-photo recommendation
 * state store. Dismissing marks the active batch dismissed, then records the whole inference
 * profile or just that batch as rejected for its photos. Joining adds photos through a
 * caller-supplied callback, marks the local ids as in the album, then acknowledges the batch. The
 * dismissal check reads both stores back.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.AlbumLifecycleBatchEntity
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumLifecycleRecommendationService @Inject constructor(
    private val batchStore: AlbumLifecycleBatchStore,
    private val recommendationStateStore: PhotoRecommendationStateStore,
) {
    suspend fun isProfileDismissed(
        albumId: String,
        profile: AlbumInferenceProfile,
        photoLocalId: String? = null,
    ): Boolean {
        // A profile counts as dismissed if it was rejected for this photo or recently for the
        // album; with no photo id, only the album check runs.
        return (photoLocalId?.let {
            recommendationStateStore.isProfileDismissedForPhoto(albumId, profile, it)
        } ?: false) || batchStore.wasProfileDismissedRecently(albumId, profile)
    }

    suspend fun dismissActiveAiBatch(
        albumId: String,
        currentUserId: String?,
        dismissProfile: Boolean,
    ): Boolean {
        // A null user id becomes an empty string, so the lookup still runs.
        val activeBatch = batchStore.getActiveAiBatch(albumId, currentUserId.orEmpty()) ?: return false
        val now = System.currentTimeMillis()
        batchStore.dismissBatch(activeBatch.batchId, now)
        if (dismissProfile) {
            // An unknown raw profile still returns true, because the batch is already dismissed
            // above.
            val profile = AlbumInferenceProfile.fromRaw(activeBatch.inferenceProfileRaw)
                ?: return true
            recommendationStateStore.recordDismissedProfile(
                albumId = albumId,
                profile = profile,
                photoLocalIds = batchStore.decodeLocalIds(activeBatch),
            )
        } else {
            recommendationStateStore.recordDismissedBatch(
                batchId = activeBatch.batchId,
                albumId = albumId,
                photoLocalIds = batchStore.decodeLocalIds(activeBatch),
                atMillis = now,
            )
        }
        return true
    }

    suspend fun joinAllAiBatch(
        albumId: String,
        batch: AlbumLifecycleBatchEntity,
        addPhotos: suspend (List<String>) -> Int,
    ): Boolean {
        val fingerprintIds = batchStore.decodeFingerprintIds(batch).filter { it.isNotBlank() }
        if (fingerprintIds.isEmpty()) return false
        // The count that addPhotos returns is not used; the batch is acknowledged either way.
        addPhotos(fingerprintIds)
        recommendationStateStore.markInAlbumBatch(batchStore.decodeLocalIds(batch), albumId)
        batchStore.ackBatch(batch.batchId)
        return true
    }

    suspend fun joinSelectedAiBatch(
        albumId: String,
        batch: AlbumLifecycleBatchEntity,
        selectedLocalIds: List<String>,
        selectedFingerprintIds: List<String>,
        addPhotos: suspend (List<String>) -> Int,
    ): Boolean {
        // Unless both selections are non-empty, nothing is added and the batch stays
        // unacknowledged.
        if (selectedLocalIds.isEmpty() || selectedFingerprintIds.isEmpty()) return false
        addPhotos(selectedFingerprintIds)
        recommendationStateStore.markInAlbumBatch(selectedLocalIds, albumId)
        batchStore.ackBatch(batch.batchId)
        return true
    }
}
