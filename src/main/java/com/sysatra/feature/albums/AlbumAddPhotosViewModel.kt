package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetEntity

/**
 * The indexed row wins over MediaStore. If neither exists, the result carries just the id, with
 * zero sizes and null fields.
 */
internal fun albumAddPhotoPreviewInfo(
    localAssetId: String,
    indexed: LocalAssetEntity?,
    mediaStore: LocalAssetEntity?
): AlbumAddPhotoPreviewInfo = when {
    indexed != null -> AlbumAddPhotoPreviewInfo.from(indexed)
    mediaStore != null -> AlbumAddPhotoPreviewInfo.from(mediaStore)
    else -> AlbumAddPhotoPreviewInfo(localAssetId, 0L, null, null, null, 0, 0)
}
