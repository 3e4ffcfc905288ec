package com.sysatra.feature.shared

import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.feature.common.ShareRemoteImageLoader

internal fun AlbumPhotoDto.toInboxThumb(): OriginalRequestThumbRef? {
    val preview = thumbUrl?.takeIf { it.isNotBlank() }
    val shareEncrypted = shareImageUrl?.takeIf { it.isNotBlank() }
    // The plain preview wins. The share image is used only without a preview, and only then
    // carries its crypto. Both blank gives null.
    val uri = preview ?: shareEncrypted ?: return null
    return OriginalRequestThumbRef(
        uri = uri,
        shareCrypto = if (preview == null) shareCrypto else null,
        cacheKey = ShareRemoteImageLoader.thumbCacheKey(localAssetId, fingerprintId),
    )
}
