/*
 * Describes the states an album cover can take: loading, one or several local URIs, a remote
 * thumbnail URL with optional extras, or a fallback. It also reports whether a state holds an
 * image source.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.BlobCryptoDto

sealed class AlbumCoverPresentation {
    data object Loading : AlbumCoverPresentation()

    data class SingleLocal(val uri: String) : AlbumCoverPresentation()

    data class MosaicLocal(val uris: List<String>) : AlbumCoverPresentation()

    data class Remote(
        val thumbUrl: String,
        val shareCrypto: BlobCryptoDto? = null,
        val stableCacheKey: String? = null,
    ) : AlbumCoverPresentation()

    data object Placeholder : AlbumCoverPresentation()

    /**
     * True only when a source string is non-blank. A mosaic counts if any one of its URIs is
     * non-blank.
     */
    val isConcrete: Boolean
        get() =
            when (this) {
                is SingleLocal -> uri.isNotBlank()
                is Remote -> thumbUrl.isNotBlank()
                is MosaicLocal -> uris.any(String::isNotBlank)
                Loading,
                Placeholder,
                -> false
            }
}
