/*
 * Builds per-album lifecycle counts from three sources: active AI batches for the current user,
 * active shared contributions, and pending sync items worked out from membership records checked
 * against local asset grid rows. An album missing from a source gets zero for that count, so every
 * requested id appears in the result.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumLifecycleStore
    @Inject
    constructor(
        private val membershipStore: AlbumMembershipLocalStore,
        private val lifecycleBatchStore: AlbumLifecycleBatchStore,
        private val database: SysaTraDatabase,
    ) {
        suspend fun computeCounts(
            albumIds: List<String>,
            currentUserId: String?,
        ): Map<String, AlbumLifecycleCounts> {
            if (albumIds.isEmpty()) return emptyMap()
            val syncPending = computeSyncPendingCounts(albumIds)
            // A null or blank user id skips the AI lookup, so every album's AI count becomes zero.
            val aiPending =
                currentUserId
                    ?.takeIf { it.isNotBlank() }
                    ?.let { lifecycleBatchStore.activeAiCountsByAlbumId(albumIds.toSet(), it) }
                    ?: emptyMap()
            val shared = lifecycleBatchStore.activeSharedContributionCountsByAlbumId(albumIds.toSet())
            // Keys follow the input list, so duplicate ids collapse into one entry; the counts are
            // passed in the order AI, sync, shared.
            return albumIds.associateWith { albumId ->
                AlbumLifecycleCounts(
                    aiPending[albumId] ?: 0,
                    syncPending[albumId] ?: 0,
                    shared[albumId] ?: 0,
                )
            }
        }

        private suspend fun computeSyncPendingCounts(albumIds: List<String>): Map<String, Int> {
            val albumSet = albumIds.toSet()
            if (albumSet.isEmpty()) return emptyMap()
            val assetIdsByAlbum =
                albumSet.associateWith { albumId ->
                    membershipStore.pendingRecords(albumId).map { it.localAssetId }
                }
            val allLocalAssetIds = assetIdsByAlbum.values.flatten().distinct()
            // Ids that are not numeric are left out of the grid lookup but still reach the video
            // check and the counting below.
            val mediaIds = allLocalAssetIds.mapNotNull { it.toLongOrNull() }
            val gridByMediaId =
                if (mediaIds.isEmpty()) {
                    emptyMap()
                } else {
                    database
                        .localAssetDao()
                        .getGridProjectionByMediaIdsSafe(mediaIds)
                        .associateBy { it.mediaId }
                }
            val videoLocalIds =
                AlbumLocalVideoPolicy.videoLocalIdsFromGridAssets(
                    allLocalAssetIds,
                    gridByMediaId,
                )
            // Videos and blank ids are not counted as pending sync.
            val out = mutableMapOf<String, Int>()
            for ((albumId, localAssetIds) in assetIdsByAlbum) {
                out[albumId] =
                    localAssetIds.count { id ->
                        id.isNotBlank() && !videoLocalIds.contains(id)
                    }
            }
            // Example: an album with three pending records, one with a blank id and one a video,
            // counts 1; an album whose records are all videos counts 0, is dropped here and is
            // then reported as 0 by computeCounts.
            return out.filterValues { it > 0 }
        }
    }
