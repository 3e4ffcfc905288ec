package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.tracksSharedUnseen
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumsDerivedSnapshotStore @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val database: SysaTraDatabase,
) {
    private var lifecycleCounts = emptyMap<String, AlbumLifecycleCounts>()
    private var shareUploadByAlbumId = emptyMap<String, AlbumShareUploadProgress>()
    private var albumCoverByAlbumId = emptyMap<String, AlbumCoverPresentation>()
    private var printCountsByAlbumId = emptyMap<String, AlbumPrintCounts>()
    private var memberLocalIdsByAlbumId = emptyMap<String, List<String>>()
    private var groupCountByAlbumId = emptyMap<String, Int>()
    /** Album row ids whose group count came from detail (authoritative visible folded count). */
    private val detailAuthoritativeVisibleCountAlbumIds = mutableSetOf<String>()

    /**
     * Recomputes the derived album snapshot (membership, print and group counts, share upload
     * progress, covers and pending lifecycle counts) and persists the merged group counts.
     * With a non-empty [limitToAlbumIds] the results are merged into the existing maps.
     */
    private suspend fun recomputeMembership(
        albums: List<AlbumDto>,
        currentUserId: String?,
        limitToAlbumIds: Set<String>?,
    ) {
        // An empty limitToAlbumIds means a full recompute, the same as null. Only a non-empty set
        // merges results into the existing maps.
        val scopeToSubset = limitToAlbumIds != null && limitToAlbumIds.isNotEmpty()
        val relevant = if (limitToAlbumIds != null) {
            // If no album matches the limit, all albums are recomputed, but the results are still
            // merged because scopeToSubset stays true.
            albums.filter { it.id in limitToAlbumIds }.ifEmpty { albums }
        } else {
            albums
        }
        val relevantIds = relevant.map { it.id }

        // Runs before membership is read, so the lookup below sees the rebound records.
        rebindUnresolvedPrivateMemberships(relevant)

        val membership = membershipStore.visibleMemberLocalIdsByAlbumId(relevantIds)
        // With a subset, Map plus Map lets the new entries win and keeps entries for all other
        // albums.
        memberLocalIdsByAlbumId = if (scopeToSubset) {
            memberLocalIdsByAlbumId + membership
        } else {
            membership
        }
        val assets = loadAssetsForMembers(membership)
        val printedMediaIds = database.localAssetDao().getPrintedAssets().map { it.mediaId }.toSet()
        val printCounts = AlbumsDerivedCompute.printCounts(relevant, membership, printedMediaIds, assets)
        printCountsByAlbumId = if (scopeToSubset) printCountsByAlbumId + printCounts else printCounts
        val groupCounts = AlbumsDerivedCompute.groupCounts(relevant, membership, assets)
        // Albums in detailAuthoritativeVisibleCountAlbumIds are passed to the merge with their
        // detail counts. replaceAll is true only for a full recompute.
        groupCountByAlbumId = AlbumsDerivedCompute.mergeMembershipGroupCounts(
            newlyComputed = groupCounts,
            existing = groupCountByAlbumId,
            detailAuthoritative = detailAuthoritativeVisibleCountAlbumIds,
            replaceAll = !scopeToSubset,
        )
        val shareUpload = computeShareUploadProgress(relevant, membership, currentUserId, assets)
        shareUploadByAlbumId = if (scopeToSubset) shareUploadByAlbumId + shareUpload else shareUpload
        val coverLocalIds = localMetaStore.coverLocalAssetIdsByAlbumId(currentUserId.orEmpty(), relevantIds)
        val coverPresentation = AlbumsDerivedCompute.coverPresentations(
            albums = relevant,
            membership = membership,
            assets = assets,
            coverLocalIds = coverLocalIds,
        )
        val mergedCovers = AlbumsDerivedCompute.mergeListCovers(albumCoverByAlbumId, coverPresentation, relevant)
        albumCoverByAlbumId = if (scopeToSubset) albumCoverByAlbumId + mergedCovers else mergedCovers

        // Every relevant album gets an entry, even an empty one. This replaces its earlier pending
        // counts in the merge.
        val syncLifecycle = relevant.associate { album ->
            val pending = if (tracksSharedUnseen(album)) {
                val pendingLocalIds = membershipStore.pendingRecords(album.id).map { it.localAssetId }
                // Video pendings are left out before folding into pending groups.
                val videoLocalIds = AlbumLocalVideoPolicy.videoLocalIdsFromGridAssets(pendingLocalIds, assets)
                pendingLocalIds.filterNot { it in videoLocalIds }
            } else {
                emptyList()
            }
            val batches = AlbumSyncPendingCounts.foldedGroupsTouchingPending(
                pendingLocalIds = pending,
                assetsByMediaId = assets,
            )
            album.id to batches
        }
        lifecycleCounts = AlbumsDerivedCompute.gateSyncPendingToSharedAlbums(
            AlbumsDerivedCompute.mergeFoldedSyncPending(lifecycleCounts, syncLifecycle),
            relevant,
        )

        // Persists the whole merged map, not just the recomputed subset.
        persistComputedGroupCounts(groupCountByAlbumId)
    }
}
