/*
 * Suspend wrapper that forwards one album's family share-image upload to the drain.
 */
package com.sysatra.feature.shared

/**
 * 对非「仅贡献池」相册：上传 Family 分享图。
 */
internal suspend fun drainFamilyShareImagesForAlbumBlock(
    drain: AlbumShareImageDrain,
    albumId: String,
    familyId: String,
) {
    drain.drainFamilyShareImagesForAlbumInternal(albumId, familyId)
}
