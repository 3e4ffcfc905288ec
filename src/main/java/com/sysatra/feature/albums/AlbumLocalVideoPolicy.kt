/*
 * Decides which album items are local videos and splits a removal selection into device-only
 * videos and server removal targets. Grid lookups map numeric local ids to projections to detect
 * videos, while partitioning relies on each item's own flags.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.feature.common.ShareVideoContract

/** 相册内本地视频的判定与移除分组。 */
object AlbumLocalVideoPolicy {

    const val VIDEO_CONTENT_KIND = "video"

    fun isVideoContentKind(contentKindRaw: String?): Boolean =
        contentKindRaw == VIDEO_CONTENT_KIND

    data class RemovalPartition(
        val localOnlyVideos: List<AlbumDetailPhotoItem>,
        val serverTargets: List<AlbumDetailPhotoItem>,
    ) {
        /**
         * Blank local ids are skipped, and server fingerprints drop blanks and collapse
         * duplicates.
         */
        val localVideoLocalIds: List<String> get() = localOnlyVideos.mapNotNull { it.localAssetId?.takeIf(String::isNotBlank) }
        val serverFingerprintIds: List<String> get() = serverTargets.map { it.fingerprintId }.filter(String::isNotBlank).distinct()
    }

    fun videoLocalIdsFromGridAssets(
        localIds: Collection<String>,
        assetsById: Map<Long, LocalAssetGridProjection>,
    ): Set<String> {
        if (localIds.isEmpty() || assetsById.isEmpty()) return emptySet()
        // Local ids that are non-numeric or lack a projection are dropped, e.g. "12" is kept only
        // if assetsById[12L] has kind "video".
        return localIds.mapNotNull { localId ->
            localId.toLongOrNull()?.let { id ->
                assetsById[id]?.takeIf { isVideoContentKind(it.contentKindRaw) }?.let { localId }
            }
        }.toSet()
    }

    /**
     * True only for a video in an album shared with others when the album excludes video, the
     * duration exceeds the share cap, or the video is unsynced.
     */
    fun isLocalOnlyInSharedAlbum(
        albumIsSharedWithOthers: Boolean,
        isVideo: Boolean,
        /** 视频是否已同步 */
        isVideoSynced: Boolean = false,
        albumIncludeVideo: Boolean = true,
        durationMs: Long = 0,
    ): Boolean =
        albumIsSharedWithOthers &&
            isVideo &&
            (
                !albumIncludeVideo ||
                    ShareVideoContract.durationExceedsCapMs(durationMs) ||
                    !isVideoSynced
                )

    /** 将选中项分为「仅本机」视频与需在服务端移除的目标。 */
    fun partitionRemovalTargets(
        photos: List<AlbumDetailPhotoItem>,
        selectedFingerprintIds: Collection<String>,
    ): RemovalPartition {
        val selected = photos.filter { selectedFingerprintIds.contains(it.fingerprintId) }
        // Items without a local asset id go to the server targets even when they are local-only
        // videos.
        val (localOnly, server) = selected.partition {
            it.isVideo && it.isLocalOnlyInSharedAlbum && !it.localAssetId.isNullOrBlank()
        }
        return RemovalPartition(localOnly, server)
    }
}
