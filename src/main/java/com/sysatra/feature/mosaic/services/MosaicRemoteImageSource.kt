/*
 * Connection details for one remote mosaic image, looked up by share identifier.
 */
package com.sysatra.feature.mosaic.services

import com.sysatra.core.model.BlobCryptoDto

data class MosaicRemoteImageSource(
    val url: String,
    val crypto: BlobCryptoDto?,
    val cacheKey: String,
)
