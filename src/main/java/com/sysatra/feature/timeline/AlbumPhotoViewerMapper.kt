/*
 * Turns album detail items into TimelinePhoto values for the viewer. Each item gets a display URI
 * and an id. Only items that exist just as a remote share preview also get a contributor label and
 * share crypto data. toTimelinePhotos drops items with no URI, then collapses entries sharing a
 * server fingerprint so a local copy wins over a remote preview. When no real name is usable,
 * contributor labels fall back to placeholder keys picked by album visibility.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.feature.albums.AlbumDetailPhotoItem
import com.sysatra.feature.common.ShareRemoteImageLoader

object AlbumPhotoViewerMapper {
    /** 贡献者名称不可用时的占位值。 */
    const val CONTRIBUTOR_FALLBACK_FAMILY = "__contributor_family__"
    const val CONTRIBUTOR_FALLBACK_FRIEND = "__contributor_friend__"

    fun toTimelinePhoto(
        item: AlbumDetailPhotoItem,
        contributorNamesByUserId: Map<String, String> = emptyMap(),
        currentUserId: String? = null,
        albumVisibility: String? = null,
        showContributorNames: Boolean = true,
    ): TimelinePhoto? {
        // A non-blank local uri wins, otherwise the remote thumbnail URL is used. For example, uri
        // "" with remoteThumbUrl null yields null, and the item is dropped.
        val uri = item.uri?.takeIf { it.isNotBlank() } ?: item.remoteThumbUrl ?: return null
        // Only photos without a local uri count as remote-only, and only those may carry a
        // contributor name.
        val isRemoteOnly = item.uri.isNullOrBlank() && !item.remoteThumbUrl.isNullOrBlank()
        val contributorName = if (!isRemoteOnly) {
            null
        } else {
            val selfId = currentUserId?.trim().orEmpty()
            val contributorId = item.contributorId.trim()
            // A null or blank currentUserId never matches, so the photo is then treated as someone
            // else's.
            val isSelf = selfId.isNotEmpty() && contributorId == selfId
            if (isSelf) {
                null // 上传者本人：无贡献者名称
            } else if (!showContributorNames) {
                // 设置关闭：只用匿名占位。
                contributorFallbackName(albumVisibility)
            } else {
                // The name comes first from the item's own display name, then from the map keyed
                // by the trimmed contributorId, then from the visibility placeholder.
                item.contributorDisplayName?.takeIf { it.isNotBlank() }
                    ?: contributorNamesByUserId[contributorId]?.takeIf { it.isNotBlank() }
                    ?: contributorFallbackName(albumVisibility)
            }
        }
        return TimelinePhoto(
            id = item.mediaId?.takeIf { it > 0L } ?: item.fingerprintId.hashCode().toLong(),
            uri = uri,
            dateTakenMillis = item.dateTakenMillis,
            null,
            0,
            0,
            contributorDisplayName = contributorName,
            serverFingerprintId = item.fingerprintId,
            isVideo = item.isVideo,
            durationMs = item.durationMs,
            // 视频不标记为 Live 图片。
            isLivePhoto = item.isLivePhoto && !item.isVideo,
            latitude = item.latitude,
            longitude = item.longitude,
            userHiddenAtMillis = item.userHiddenAtMillis,
            isRemoteSharePreview = isRemoteOnly,
            shareCrypto = if (isRemoteOnly) item.shareCrypto else null,
            shareStableCacheKey = if (isRemoteOnly && item.shareCrypto != null) {
                // A stable cache key is built only when the photo is remote-only and has share
                // crypto.
                ShareRemoteImageLoader.thumbCacheKey(item.localAssetId, item.fingerprintId)
            } else {
                null
            },
            shareVideoDownloadToken = item.shareVideoDownloadToken,
            shareVideoCrypto = item.shareVideoCrypto,
            liveMotionUrl = item.liveMotionUrl,
            liveMotionDownloadToken = item.liveMotionDownloadToken,
            liveMotionCrypto = item.liveMotionCrypto,
            personDisplayNames = item.personDisplayNames,
            faceTagStatus = item.faceTagStatus,
        )
    }

    fun toTimelinePhotos(
        items: List<AlbumDetailPhotoItem>,
        contributorNamesByUserId: Map<String, String> = emptyMap(),
        currentUserId: String? = null,
        albumVisibility: String? = null,
        showContributorNames: Boolean = true,
    ): List<TimelinePhoto> {
        return distinctByFingerprintPreferringLocal(
            items.mapNotNull {
                toTimelinePhoto(it, contributorNamesByUserId, currentUserId, albumVisibility, showContributorNames)
            }
        )
    }

    /** 按 serverFingerprintId 去重；同指纹优先保留非远程预览版本。 */
    internal fun distinctByFingerprintPreferringLocal(photos: List<TimelinePhoto>): List<TimelinePhoto> {
        // Lists of zero or one photo need no dedupe and are returned unchanged.
        if (photos.size < 2) return photos
        val byFingerprint = LinkedHashMap<String, TimelinePhoto>(photos.size)
        for (photo in photos) {
            // Photos with a blank or missing fingerprint are keyed by id instead, so they merge
            // only with photos of the same id.
            val key = photo.serverFingerprintId?.takeIf { it.isNotBlank() } ?: "id:${photo.id}"
            val existing = byFingerprint[key]
            // The first photo per key is kept unless it is a remote preview and a later one is
            // not. The LinkedHashMap keeps each key's first position, so remote A, local A, remote
            // B becomes local A, remote B.
            if (existing == null) {
                byFingerprint[key] = photo
            } else if (existing.isRemoteSharePreview && !photo.isRemoteSharePreview) {
                byFingerprint[key] = photo
            }
        }
        return byFingerprint.values.toList()
    }

    /** family 相册用家庭占位，其余用好友占位。 */
    fun contributorFallbackName(visibility: String?): String {
        // Matching ignores case, so "Family" counts as family, while null or any other value gets
        // the friend placeholder.
        val normalized = visibility?.lowercase()
        return if (normalized == "family") CONTRIBUTOR_FALLBACK_FAMILY else CONTRIBUTOR_FALLBACK_FRIEND
    }
}
