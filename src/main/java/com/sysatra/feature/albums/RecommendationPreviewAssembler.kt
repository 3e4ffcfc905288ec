/*
 * Builds and edits the media preview for an album recommendation. Matching assets that are not
 * hidden are put in date-taken order, passed through the picker pool and capped at 120 items. The
 * toggle helpers return new selection sets. videoDisclosure counts the selected videos and those
 * within the duration cap for the share disclosure policy.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.feature.common.ShareVideoContract
import com.sysatra.feature.common.ShareVideoDisclosurePolicy

object RecommendationPreviewAssembler {
    fun itemsFromProjections(
        matchingMediaIds: List<Long>,
        projections: List<LocalAssetGridProjection>,
    ): List<RecommendationPreviewItem> {
        val byId =
            projections
                .filter { it.userHiddenAtMillis == null }
                .associateBy { row -> row.mediaId }
        val assetRows =
            matchingMediaIds
                .mapNotNull { id -> byId[id] }
                .sortedBy { it.dateTakenMillis }
        if (assetRows.isEmpty()) return emptyList()
        val pickerItems = AlbumPhotoPickerPool.buildPickerItems(assetRows, existingLocalIds = emptySet()).take(120)
        return pickerItems.map { item ->
            RecommendationPreviewItem(
                mediaId = item.localAssetId.toLong(),
                uri = item.uri,
                isVideo = item.isVideo,
                isLivePhoto = item.isLivePhoto,
                durationMs = item.durationMs,
            )
        }
    }

    fun toggleSelection(
        selected: Set<Long>,
        mediaId: Long,
    ): Set<Long> =
        if (selected.contains(mediaId)) {
            selected - mediaId
        } else {
            selected + mediaId
        }

    fun toggleSelectAll(
        selected: Set<Long>,
        allIds: Collection<Long>,
    ): Set<Long> {
        val ids = allIds.toSet()
        // Only the sizes are compared, so 3 selected of 3 distinct ids clears the selection, while
        // 2 of 3 selects all 3.
        return if (selected.size == ids.size && ids.isNotEmpty()) emptySet() else ids
    }

    fun videoDisclosure(selectedItems: List<RecommendationPreviewItem>): ShareVideoDisclosurePolicy.Outcome {
        val videos = selectedItems.filter { it.isVideo }
        // Videos within the duration cap are the eligible ones; video sync is left on.
        val withinCap = videos.count { !ShareVideoContract.durationExceedsCapMs(it.durationMs) }
        return ShareVideoDisclosurePolicy.outcome(
            videoCount = videos.size,
            eligibleCount = withinCap,
            includeVideo = null,
        )
    }

    /**
     * True when some but not all of the cluster can be selected, as with 10 total and 4
     * selectable; 0 selectable gives false.
     */
    fun usesPartialReadyCopy(
        clusterTotal: Int,
        selectableCount: Int,
    ): Boolean = clusterTotal > selectableCount && selectableCount > 0
}
