/*
 * Runs a chain of early exits over the indexed batch, and only when at least one album qualifies
 * does it prune stale suggestions before handing the qualifying albums to the batch reconciler.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.network.SysaTraRepository

/**
 * Reconciles AI suggestion batches for contributable smart albums once a batch of media ids has been indexed.
 */
object AlbumLifecycleIndexHook {
    suspend fun processIndexedBatch(
        mediaIds: List<Long>,
        albums: List<AlbumDto>,
        currentUserId: String?,
        repository: SysaTraRepository,
        database: SysaTraDatabase,
        batchStore: AlbumLifecycleBatchStore,
        localMetaStore: AlbumLocalMetaStore,
        recommendationStateStore: PhotoRecommendationStateStore,
        recommendationService: AlbumLifecycleRecommendationService,
    ) {
        if (mediaIds.isEmpty() || albums.isEmpty()) return
        // A null or blank user id ends the call, because album rules and review state are looked
        // up per user.
        val uid = currentUserId?.takeIf { it.isNotBlank() } ?: return
        val incoming = database.localAssetDao().getByMediaIdsSafe(mediaIds)
        // The loaded assets only decide whether to go on, since the reconciler is not given them.
        if (incoming.isEmpty()) return
        // An album qualifies only if contribution is allowed, the user has a stored rule for it
        // and its initial review is complete.
        val smart = albums.filter { album ->
            album.effectiveCanContribute() &&
                localMetaStore.ruleFor(uid, album.id) != null &&
                localMetaStore.initialReviewCompleted(uid, album.id)
        }
        if (smart.isEmpty()) return
        batchStore.pruneStaleSuggestions()
        AlbumLifecycleBatchReconciler.reconcileSmartAlbumAiBatches(
            smart,
            uid,
            repository,
            database,
            batchStore,
            localMetaStore,
            recommendationStateStore,
            recommendationService,
        )
    }
}
