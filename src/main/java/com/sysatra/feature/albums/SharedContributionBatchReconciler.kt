/*
 * Keeps an album's per-contributor contribution batches in the batch store in step with the photos
 * from other users that the current user has not yet acknowledged. syncFromAlbumDetail works from
 * the full photo list: it upserts one batch per pending contributor and then dismisses active
 * batches of contributors left with nothing pending. syncFromRecentContributions works from the
 * album's recent contributions and only upserts, or dismisses all batches when none are eligible.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.core.model.effectiveContributorId
import com.sysatra.core.model.showsOwnerContributionConfirmation

object SharedContributionBatchReconciler {
    suspend fun syncFromAlbumDetail(
        album: AlbumDto,
        photos: List<AlbumPhotoDto>,
        currentUserId: String?,
        batchStore: AlbumLifecycleBatchStore
    ) {
        // When the album no longer shows the owner confirmation, open batches are dismissed rather
        // than left behind.
        if (!album.showsOwnerContributionConfirmation()) {
            batchStore.dismissActiveSharedContributionBatches(album.id)
            return
        }
        if (currentUserId.isNullOrBlank()) return

        // Only photos from someone other than the current user count, and photos with a blank
        // contributor id are excluded.
        val eligible = photos.filter {
            val contributor = it.effectiveContributorId()
            contributor.isNotBlank() && contributor != currentUserId
        }
        if (eligible.isEmpty()) {
            batchStore.dismissActiveSharedContributionBatches(album.id)
            return
        }

        val acknowledged = batchStore.acknowledgedContributionFingerprintIds(album.id)
        // Already acknowledged fingerprints are dropped; for example, three eligible photos with
        // one acknowledged leaves two to batch.
        val unacknowledged = eligible.filter { it.fingerprintId !in acknowledged }
        if (unacknowledged.isEmpty()) {
            batchStore.dismissActiveSharedContributionBatches(album.id)
            return
        }

        val grouped = unacknowledged.groupBy { it.effectiveContributorId() }
        // This set holds exactly the contributors that get an upsert below, and it decides which
        // existing batches count as stale.
        val activeContributors = grouped.keys.filter { it.isNotBlank() && it != currentUserId }.toMutableSet()

        grouped.forEach { (contributorId, items) ->
            if (contributorId.isBlank() || contributorId == currentUserId) return@forEach
            // localIds keeps only photos that have a local asset id, so it can be shorter than
            // fingerprintIds.
            batchStore.upsertContributionBatch(
                albumId = album.id,
                contributorUserId = contributorId,
                fingerprintIds = items.map { it.fingerprintId },
                localIds = items.mapNotNull { it.localAssetId }
            )
        }

        // Batches of contributors without pending photos are stale.
        batchStore.getActiveSharedContributionBatches(album.id).forEach { batch ->
            val contributorId = batch.contributorUserId ?: return@forEach
            // Batches without a contributor id are skipped; the others are dismissed, stamped with
            // the current time, if their contributor got no upsert in this pass.
            if (contributorId !in activeContributors) {
                batchStore.dismissBatch(batch.batchId, System.currentTimeMillis())
            }
        }
    }

    /**
     * Unlike the detail path, this returns without dismissing anything when confirmation is hidden
     * or the list is empty, and it never dismisses stale batches one by one.
     */
    suspend fun syncFromRecentContributions(
        album: AlbumDto,
        currentUserId: String?,
        batchStore: AlbumLifecycleBatchStore
    ) {
        if (!album.showsOwnerContributionConfirmation()) return
        if (currentUserId.isNullOrBlank()) return

        val contributions = album.recentContributions
        if (contributions.isEmpty()) return

        val acknowledged = batchStore.acknowledgedContributionFingerprintIds(album.id)
        val eligible = contributions.filter {
            it.contributorId.isNotBlank() &&
                it.contributorId != currentUserId &&
                it.fingerprintId !in acknowledged
        }

        if (eligible.isEmpty()) {
            batchStore.dismissActiveSharedContributionBatches(album.id)
            return
        }

        // These upserts pass no local ids.
        eligible.groupBy { it.contributorId }.forEach { (contributorId, items) ->
            batchStore.upsertContributionBatch(
                albumId = album.id,
                contributorUserId = contributorId,
                fingerprintIds = items.map { it.fingerprintId }
            )
        }
    }
}
