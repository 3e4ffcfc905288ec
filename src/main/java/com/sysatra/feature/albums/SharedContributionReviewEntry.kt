/*
 * Review row for one contributed photo, tied to a fingerprint and a contributor.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.BlobCryptoDto

data class SharedContributionReviewEntry(
    val fingerprintId: String,
    val uri: String?,
    val remoteThumbUrl: String?,
    val contributorId: String,
    val shareCrypto: BlobCryptoDto? = null,
    val cacheKey: String? = null,
) {
    /**
     * Prefers uri over remoteThumbUrl, and is null when both are null or blank.
     */
    val displayUri: String?
        get() = listOf(uri, remoteThumbUrl).firstOrNull { !it.isNullOrBlank() }
}
