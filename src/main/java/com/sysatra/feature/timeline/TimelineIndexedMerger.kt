/*
 * Builds one TimelinePhoto per media item, in input order, by joining each item to its index row
 * through the media id. Index rows whose mediaId matches no item are dropped before anything is
 * counted, so duplicate and burst group sizes only count photos in this batch. Duplicate groups
 * get a representative whether or not one is flagged, but burst groups only have the ones flagged
 * in the index. When SceneGroupingFeature is off, every burst field comes out null and each photo
 * counts as its own burst representative.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.LocalAssetTimelineProjection
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.CaptureDateResolver

/**
 * Combines MediaStore [MediaPhotoItem]s with indexed [LocalAssetTimelineProjection] rows
 * into [TimelinePhoto]s for the timeline.
 */
object TimelineIndexedMerger {

    /**
     * The result always has the same size and order as mediaItems, and a media item with no index
     * row still gets a TimelinePhoto built from its own fields and defaults.
     */
    fun merge(
        mediaItems: List<MediaPhotoItem>,
        indexed: List<LocalAssetTimelineProjection>,
        printingBadgeMediaIds: Set<Long> = emptySet(),
        authoritativeDuplicateCountsByGroupId: Map<String, Int> = emptyMap(),
        confirmedMediaIds: Set<Long> = emptySet(),
        albumMemberLocalIds: Set<String> = emptySet(),
    ): List<TimelinePhoto> {
        val mediaIds = mediaItems.map { it.id }.toSet()
        // Filtering first keeps index rows for photos not in this batch out of the group sizes and
        // representative choices below.
        val indexedForMedia = indexed.filter { it.mediaId in mediaIds }
        // If two index rows share a mediaId, associateBy keeps the last one.
        val indexedByMediaId = indexedForMedia.associateBy { it.mediaId }
        // Null or blank group ids are left out, so they never form a group or get a size.
        val duplicateGroupMembers = indexedByMediaId.values
            .filter { !it.duplicateGroupId.isNullOrBlank() }
            .groupBy { it.duplicateGroupId!! }
        // For example, three matched rows with duplicateGroupId "g" give a size of 3 for "g".
        val duplicateGroupSizes = duplicateGroupMembers
            .mapValues { (_, members) -> members.size }

        // Pick authoritative representative: explicit flag wins; otherwise the smallest mediaId.
        val representativeMediaIdByGroup: Map<String, Long> =
            indexedByMediaId.values
                .filter { !it.duplicateGroupId.isNullOrBlank() }
                .groupBy { it.duplicateGroupId!! }
                .mapValues { (_, members) ->
                    members.firstOrNull { it.duplicateRepresentative }?.mediaId
                        ?: members.minOf { it.mediaId }
                }
        // If several rows in a group are flagged, the first flagged one in list order wins. A
        // group with no flagged row falls back to its smallest mediaId, so every non-blank group
        // has exactly one entry.
        val representativeMediaIds: Set<Long> = representativeMediaIdByGroup.values.toSet()

        // Burst group sizes — same counting pattern as duplicates
        val burstGroupSizes: Map<String, Int> =
            if (SceneGroupingFeature.isEnabled()) indexedByMediaId.values
                .filter { !it.burstGroupId.isNullOrBlank() }
                .groupBy { it.burstGroupId!! }
                .mapValues { (_, members) -> members.size }
            else emptyMap()

        // Which media IDs are the burst representative
        val burstRepresentativeIds: Set<Long> =
            if (SceneGroupingFeature.isEnabled()) indexedByMediaId.values
                .filter { !it.burstGroupId.isNullOrBlank() && it.burstRepresentative }
                .map { it.mediaId }
                .toSet()
            else emptySet()

        return mediaItems.map { photo ->
            val indexedRecord = indexedByMediaId[photo.id]
            // This is the raw id, so a blank id still reaches the output, but its count can only
            // come from the authoritative map.
            val groupId = indexedRecord?.duplicateGroupId
            val duplicateCount = groupId?.let {
                // An authoritative count replaces the local size. For example, if two members of
                // "g" are in this batch but the map says 5, the count is 5.
                authoritativeDuplicateCountsByGroupId[it] ?: duplicateGroupSizes[it]
            }
            // The burst maps above are empty when the flag is off, so this null keeps the burst
            // fields consistent with them.
            val burstGroupId = if (SceneGroupingFeature.isEnabled()) indexedRecord?.burstGroupId else null
            // A burst group of two or more with no flagged row has no representative, so all of
            // its members get isBurstRepresentative false.
            val burstCount = burstGroupId?.let { burstGroupSizes[it] }
            // A photo counts as video if MediaStore says so or if this resolved kind is Video.
            val contentKind = com.sysatra.feature.timeline.TimelineFoldSemantics.resolveContentKind(
                entity = indexedRecord,
                item = photo,
            )
            // The date uses the EXIF-preferring value when it is positive, and otherwise the sort
            // time built from the taken and added times. Width and height use the item's value
            // when it is positive, then the index value, then 0. Counts below 2 become null, and
            // such photos count as representatives. Printing is only in progress until
            // printedAtMillis is set. Blur and closed eyes count only once indexedAt is set.
            // faceCount is -1 without a row, and album membership compares the id's string form.
            TimelinePhoto(
                id = photo.id,
                uri = photo.uri,
                dateTakenMillis = CaptureDateResolver.preferExifIfDiverged(photo.dateTakenMillis, indexedRecord?.dateTakenMillis)
                    .takeIf { it > 0 }
                    ?: CaptureDateResolver.timelineSortMillis(photo.dateTakenMillis, photo.dateAddedEpochSeconds),
                displayName = photo.displayName,
                width = photo.width.takeIf { it > 0 } ?: indexedRecord?.width?.takeIf { it > 0 } ?: 0,
                height = photo.height.takeIf { it > 0 } ?: indexedRecord?.height?.takeIf { it > 0 } ?: 0,
                dateAddedEpochSeconds = photo.dateAddedEpochSeconds,
                duplicateGroupId = groupId,
                duplicateCountInGroup = duplicateCount?.takeIf { it >= 2 },
                isDuplicateRepresentative = groupId == null || duplicateCount == null
                        || duplicateCount < 2 || photo.id in representativeMediaIds,
                burstGroupId = burstGroupId,
                burstCountInGroup = burstCount?.takeIf { it >= 2 },
                isBurstRepresentative = burstGroupId == null || burstCount == null
                        || burstCount < 2 || photo.id in burstRepresentativeIds,
                shouldFold = com.sysatra.feature.timeline.TimelineFoldSemantics.resolveShouldFold(
                    entity = indexedRecord,
                    item = photo,
                ),
                heuristicShouldFold = FoldedPhotoHeuristic.inferShouldFold(photo),
                contentKind = contentKind,
                heuristicContentKind = FoldedPhotoHeuristic.inferContentKind(photo),
                isVideo = photo.isVideo || contentKind == PhotoContentKind.Video,
                durationMs = photo.durationMs,
                // Live Photo only for still assets (videos cannot be Live Photos)
                isLivePhoto = !photo.isVideo && (photo.isLivePhoto || indexedRecord?.isLivePhoto == true),
                isFavorite = indexedRecord?.isFavorite ?: false,
                hasConfirmedPlace = photo.id in confirmedMediaIds,
                isInAnyAlbum = albumMemberLocalIds.contains(photo.id.toString()),
                userMarkedAsPhoto = indexedRecord?.userMarkedAsPhoto ?: false,
                userContentKindLocked = indexedRecord?.userContentKindLocked ?: false,
                userOverrideRaw = indexedRecord?.userOverrideRaw,
                latitude = indexedRecord?.latitude,
                longitude = indexedRecord?.longitude,
                foldReasonsJSON = indexedRecord?.foldReasonsJSON,
                userHiddenAtMillis = indexedRecord?.userHiddenAtMillis,
                serverFingerprintId = indexedRecord?.serverFingerprintId,
                printedAtMillis = indexedRecord?.printedAtMillis,
                isPrintingInProgress = photo.id in printingBadgeMediaIds &&
                    indexedRecord?.printedAtMillis == null,
                isBlurry = indexedRecord?.takeIf { it.indexedAt != null }?.isBlurry ?: false,
                hasClosedEyes = indexedRecord?.takeIf { it.indexedAt != null }?.hasClosedEyes ?: false,
                visionTopLabelsJSON = indexedRecord?.visionTopLabelsJSON,
                faceCount = indexedRecord?.faceCount ?: -1,
            )
        }
    }
}
