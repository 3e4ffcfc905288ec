/*
 * Builds preview items for shared contributions in the order of the requested fingerprint ids. The
 * display address and the decryption info come from the album detail item first and from the photo
 * DTO second. Each cache key is built from the item's local asset id and the fingerprint.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.feature.common.ShareRemoteImageLoader

/**
 * 按 fingerprintId 在 photos 与 detailPhotos 中查找首个非空白的缩略图地址；
 * 找不到任何地址的条目会被跳过。
 */
object SharedContributionPreviewResolver {
    fun resolve(
        fingerprintIds: List<String>,
        photos: List<AlbumDetailPhotoItem>,
        detailPhotos: List<AlbumPhotoDto>,
    ): List<AlbumDetailContributionPreview> {
        // associateBy keeps the last element when two items share a fingerprint.
        val photoByFp = photos.associateBy { it.fingerprintId }
        val detailByFp = detailPhotos.associateBy { it.fingerprintId }
        // A fingerprint id repeated in the input yields a repeated preview.
        return fingerprintIds.mapNotNull { fp ->
            val p = photoByFp[fp]
            val d = detailByFp[fp]
            // Preference order: uri, remoteThumbUrl, DTO thumbUrl, shareImageUrl. For example, a
            // blank uri with a set remoteThumbUrl picks remoteThumbUrl.
            val displayUri =
                listOf(p?.uri, p?.remoteThumbUrl, d?.thumbUrl, d?.shareImageUrl)
                    .firstOrNull { !it.isNullOrBlank() }
                    ?: return@mapNotNull null
            // The cache key is built even when there is no detail item and localAssetId is
            // therefore null.
            AlbumDetailContributionPreview(
                uri = displayUri,
                shareCrypto = p?.shareCrypto ?: d?.shareCrypto,
                cacheKey = ShareRemoteImageLoader.thumbCacheKey(p?.localAssetId, fp),
            )
        }
    }
}
