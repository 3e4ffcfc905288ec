/*
 * Turns locally stored album membership rows into grid items, filling each one from its matching
 * local asset projection when there is one. Afterwards it collapses the items into representatives
 * that carry member counts. buildPhotoItems maps each row on its own, then passes the whole list
 * and the same projection map to foldLocalSceneUnits. foldLocalSceneUnits can also be called alone
 * on items that are already built. Items whose media ID cannot be resolved skip folding and are
 * appended after the folded ones.
 */
package com.sysatra.feature.albums

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.GridFoldRepresentatives
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.feature.common.MotionPhotoHints
import com.sysatra.feature.common.PhotoGridVideoShareStatus

/**
 * 将本机 Sysatra 相册成员转为 [AlbumDetailPhotoItem]。
 */
object AlbumDetailLocalMembershipHydrator {
    fun buildPhotoItems(
        membershipRows: List<AlbumMembershipLocalRow>,
        projectionsByLocalId: Map<String, LocalAssetGridProjection>,
        currentUserId: String,
    ): List<AlbumDetailPhotoItem> {
        if (membershipRows.isEmpty()) return emptyList()
        val raw = membershipRows.map { row ->
            val localId = row.localAssetId
            val projection = projectionsByLocalId[localId]
            // The fingerprint falls back in a fixed order: the non-blank row value, then the
            // projection's non-blank server fingerprint, then the local ID. A row with a blank
            // fingerprint and no projection therefore gets its local ID.
            val fingerprintId = row.fingerprintId.ifBlank { null }
                ?: projection?.serverFingerprintId?.takeIf { it.isNotBlank() }
                ?: localId
            val isVideo = AlbumLocalVideoPolicy.isVideoContentKind(projection?.contentKindRaw)
            // Without a projection, a numeric local ID still gives a media ID, so "42" becomes 42.
            // A non-numeric ID leaves it null, and that later keeps the item out of folding.
            val mediaIdLong = projection?.mediaId ?: localId.toLongOrNull()
            val localUri = projection?.uri
            val dateTaken = projection?.dateTakenMillis ?: 0L
            val printedAt = projection?.printedAtMillis
            val durationMs = projection?.durationMs ?: 0L
            val motion = projection?.isLivePhoto ?: false
            // Videos never carry the motion-photo flag, even when the projection marks them as
            // live.
            val motionHint = !isVideo && (
                motion ||
                    MotionPhotoHints.fromUriOrDisplayName(projection?.uri)
                )
            // Only videos whose membership row is marked as synced get the Shared status. Photos
            // always get None.
            val videoShareStatus =
                if (isVideo && row.isShareVideoSynced) {
                    PhotoGridVideoShareStatus.Shared
                } else {
                    PhotoGridVideoShareStatus.None
                }
            AlbumDetailPhotoItem(
                mediaId = mediaIdLong,
                localAssetId = localId,
                uri = localUri,
                remoteThumbUrl = null,
                fingerprintId = fingerprintId,
                dateTakenMillis = dateTaken,
                addedAtMillis = row.addedSequence,
                contributorId = currentUserId.orEmpty(),
                printedAtMillis = printedAt,
                isVideo = isVideo,
                durationMs = durationMs,
                isLivePhoto = motionHint,
                videoShareStatus = videoShareStatus,
                latitude = projection?.latitude,
                longitude = projection?.longitude,
                userHiddenAtMillis = projection?.userHiddenAtMillis,
            )
        }
        // Folding uses the same projection map, so group sizes and representatives come from the
        // same data that filled the items.
        return foldLocalSceneUnits(raw, projectionsByLocalId)
    }

    /**
     * 连拍/相似折叠为代表 +「N 张」；无法解析媒体 ID 的条目追加在末尾。
     */
    fun foldLocalSceneUnits(
        items: List<AlbumDetailPhotoItem>,
        projectionsByLocalId: Map<String, LocalAssetGridProjection>,
    ): List<AlbumDetailPhotoItem> {
        if (items.isEmpty()) return emptyList()
        // Keyed by media ID; if two projections share an ID, associateBy keeps the last one.
        val byMediaId: Map<Long, LocalAssetGridProjection> =
            projectionsByLocalId.values.associateBy { it.mediaId }
        // Items with neither a media ID nor a numeric local ID cannot be matched to a
        // representative. They are held aside and added after the folded list.
        val unmodeled = items.filter { item ->
            item.mediaId == null && item.localAssetId?.toLongOrNull() == null
        }
        var mediaIds = items.mapNotNull { item ->
            item.mediaId ?: item.localAssetId?.toLongOrNull()
        }
        // When no ID resolves, the input comes back unchanged and no member counts are set.
        if (mediaIds.isEmpty()) return items
        val representativeIds = GridFoldRepresentatives.fold(mediaIds, byMediaId)
        // 同一媒体 ID 保留首个条目
        val itemByMediaId = LinkedHashMap<Long, AlbumDetailPhotoItem>(items.size)
        for (item in items) {
            val key = item.mediaId ?: item.localAssetId?.toLongOrNull() ?: continue
            itemByMediaId.putIfAbsent(key, item)
        }
        // Group sizes count every projection in the map that has the same non-blank group ID, not
        // only the album's members.
        val burstSizes = byMediaId.values
            .mapNotNull { projection ->
                projection.burstGroupId?.takeIf { it.isNotBlank() }?.let { gid -> projection to gid }
            }
            .groupBy { (_, gid) -> gid }
            .mapValues { (_, pairs) -> pairs.size }
        val dupSizes = byMediaId.values
            .mapNotNull { projection ->
                projection.duplicateGroupId?.takeIf { it.isNotBlank() }?.let { gid -> projection to gid }
            }
            .groupBy { (_, gid) -> gid }
            .mapValues { (_, pairs) -> pairs.size }

        // Duplicate groups win over bursts. A group counts only when it has at least two members,
        // and bursts are checked only while scene grouping is enabled. For example, a duplicate
        // group of 3 yields 3, while a duplicate group of 1 falls through to the burst check.
        fun memberCountFor(projection: LocalAssetGridProjection?): Int? {
            projection ?: return null
            projection.duplicateGroupId?.takeIf { it.isNotBlank() }?.let { gid ->
                val n = dupSizes[gid] ?: 0
                if (n >= 2) return n
            }
            if (!SceneGroupingFeature.isEnabled()) return null
            projection.burstGroupId?.takeIf { it.isNotBlank() }?.let { gid ->
                val n = burstSizes[gid] ?: 0
                if (n >= 2) return n
            }
            return null
        }

        // Output order follows representativeIds. An ID with no matching item is dropped, and an
        // item with no qualifying group gets a null count.
        val folded = representativeIds.mapNotNull { mediaId ->
            val item = itemByMediaId[mediaId] ?: return@mapNotNull null
            val projection = byMediaId[mediaId]
            val count = memberCountFor(projection)
            item.copy(presentationMemberCount = count)
        }
        return folded + unmodeled
    }
}
