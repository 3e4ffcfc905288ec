package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is missing.
 */
@Serializable
/**
 * Request body for an album membership check.
 */
data class CheckAlbumMembershipRequest(
    @SerialName("fingerprint_id") val fingerprintId: String,
    @SerialName("album_ids") val albumIds: List<String>,
)
