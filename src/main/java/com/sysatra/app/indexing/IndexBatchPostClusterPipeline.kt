/*
 * Runs the work that follows an indexed batch. processBatch passes distinct media ids through the
 * album lifecycle and AI recommendation hooks. It then syncs scene album memberships for the
 * changed cluster keys and emits a PhotosChanged event when any membership changed.
 * processFaceBacklog returns its input untouched while IndexRunGate reports content indexing
 * active. Otherwise it tags faces, and reruns the face cluster passes when some ids come back
 * untagged.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.albums.AIRecommendationBatchHook
import com.sysatra.feature.albums.AlbumLifecycleBatchStore
import com.sysatra.feature.albums.AlbumLifecycleIndexHook
import com.sysatra.feature.albums.AlbumLifecycleRecommendationService
import com.sysatra.feature.albums.AlbumLocalMetaStore
import com.sysatra.feature.albums.AlbumsDerivedSnapshotStore
import com.sysatra.feature.albums.PhotoRecommendationStateStore
import com.sysatra.feature.albums.SceneAlbumMembershipSync

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class IndexBatchPostClusterPipeline @Inject constructor(
    private val database: SysaTraDatabase,
    private val membershipStore: AlbumMembershipLocalStore,
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    private val repository: SysaTraRepository,
    private val batchStore: AlbumLifecycleBatchStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val recommendationStateStore: PhotoRecommendationStateStore,
    private val recommendationService: AlbumLifecycleRecommendationService,
    private val authTokenStore: AuthTokenStore,
    private val aiRecommendationBatchHook: AIRecommendationBatchHook,
    private val photoFaceIndexer: PhotoFaceIndexer,
    private val faceTagger: IndexBatchFaceTagger,
    private val albumLifecycleEventBus: AlbumLifecycleEventBus,
) {
    /** Runs album recommendations and scene membership sync for [mediaIds]; returns the touched ids plus [clusterChanged]. */
    suspend fun processBatch(
        mediaIds: List<Long>,
        clusterChanged: Set<Long>,
    ): Set<Long> {
        // An empty list with no changed cluster keys returns at once.
        if (mediaIds.isEmpty() && clusterChanged.isEmpty()) return emptySet()
        // Duplicate ids are removed so each media id passes through the hooks once; e.g. [3, 3, 5]
        // becomes [3, 5].
        val indexedIds = mediaIds.distinct()
        if (indexedIds.isNotEmpty()) {
            // This block is skipped when only cluster keys changed. The hook reads the cached
            // album snapshot and the current user id at call time.
            AlbumLifecycleIndexHook.processIndexedBatch(
                mediaIds = indexedIds,
                albums = derivedSnapshotStore.cachedAlbums(),
                currentUserId = authTokenStore.getUserId(),
                repository = repository,
                database = database,
                batchStore = batchStore,
                localMetaStore = localMetaStore,
                recommendationStateStore = recommendationStateStore,
                recommendationService = recommendationService,
            )
            // Called after the lifecycle hook, with the same distinct ids.
            aiRecommendationBatchHook.finalizeAfterPersonTagging(indexedIds)
        }
        // Runs even when indexedIds is empty, so a call that carries only clusterChanged still
        // syncs memberships.
        val membershipChanges =
            SceneAlbumMembershipSync.syncGroupsAfterClustering(
                clusterChanged = clusterChanged,
                assetDao = database.localAssetDao(),
                membershipStore = membershipStore,
            )
        // An event goes out only when the sync reports at least one membership change.
        if (membershipChanges > 0) {
            albumLifecycleEventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId = ""))
        }
        // e.g. mediaIds [3, 3, 5] with clusterChanged {5, 9} returns {3, 5, 9}.
        return indexedIds.toSet() + clusterChanged
    }

    suspend fun processFaceBacklog(mediaIds: List<Long>): List<Long> {
        if (mediaIds.isEmpty()) return emptyList()
        // Skipped while content indexing is active.
        if (IndexRunGate.contentIndexActive) {
            return mediaIds
        }
        val tagged = faceTagger.tag(mediaIds)
        // When fewer ids come back than were requested, e.g. 7 of 10, face counts are reconciled
        // first and the seed cluster pass runs second.
        if (tagged.size < mediaIds.size) {
            photoFaceIndexer.reconcileClusterFaceCounts()
            photoFaceIndexer.runSeedClusterPass()
        }
        return tagged
    }
}
