/*
 * Thumbnail source: its uri, optional share crypto and cache key, and whether the local original
 * is readable.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.BlobCryptoDto

data class OriginalRequestThumbRef(
    val uri: String,
    val shareCrypto: BlobCryptoDto? = null,
    val cacheKey: String? = null,
    val localOriginalReadable: Boolean = true,
)
