/*
 * Holds one contribution preview's image uri, with optional share crypto and cache key.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.BlobCryptoDto

data class AlbumDetailContributionPreview(
    val uri: String,
    val shareCrypto: BlobCryptoDto? = null,
    val cacheKey: String? = null,
)
