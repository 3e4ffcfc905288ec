package com.sysatra.feature.common

import com.sysatra.core.model.BlobCryptoDto

/** Identity and source data of a grid thumbnail to prefetch. */
data class ThumbnailPrefetchItem(
    val id: Long,
    val mediaId: Long?,
    val uri: String,
    val isVideo: Boolean = false,
    val shareCrypto: BlobCryptoDto? = null,
    val shareStableCacheKey: String? = null,
)
