/*
 * Holds one album cover's thumbnail, share image, download token and crypto data as a serializable
 * record, with each property mapped to a snake_case JSON key.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON missing any key still decodes, leaving that property
 * null.
 */
@Serializable
data class AlbumCoverDto(
    @SerialName("fingerprint_id") val fingerprintId: String? = null,
    @SerialName("cover_thumb_url") val coverThumbUrl: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("share_image_url") val shareImageUrl: String? = null,
    @SerialName("share_download_token") val shareDownloadToken: String? = null,
    @SerialName("share_crypto") val shareCrypto: BlobCryptoDto? = null,
    @SerialName("is_manual") val isManual: Boolean? = null,
)
