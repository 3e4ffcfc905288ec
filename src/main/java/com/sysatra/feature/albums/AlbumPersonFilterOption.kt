/*
 * Holds one person choice for the album person filter: a display label, optional avatar sources (a
 * shared image with crypto data and face box, or a local URI with a normalized box) and the
 * cluster and server IDs it covers.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.NormalizedFaceBox
import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.core.model.FaceBBoxDto

/** 人物筛选可选项。 */
data class AlbumPersonFilterOption(
    val personId: String?,
    val label: String,
    val avatarShareImageUrl: String? = null,
    val avatarShareCrypto: BlobCryptoDto? = null,
    val avatarBBox: FaceBBoxDto? = null,
    val avatarCacheKey: String? = null,
    val avatarLocalUri: String? = null,
    val avatarLocalBox: NormalizedFaceBox? = null,
    val clusterIds: Set<String> = emptySet(),
    val serverPersonIds: Set<String> = emptySet(),
) {
    /**
     * True when either the local URI or the shared image URL is non-blank; crypto, boxes and cache
     * key are not checked.
     */
    val hasUsableAvatar: Boolean
        get() = !avatarLocalUri.isNullOrBlank() || !avatarShareImageUrl.isNullOrBlank()
}
