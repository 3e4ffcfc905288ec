package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted JSON keys decode to empty collections instead of failing.
 */
@Serializable
/**
 * Response to an album membership check.
 * [containedIn]  – album IDs that contain the fingerprint.
 * [uploadedBy]   – map keyed by album ID.
 */
data class CheckAlbumMembershipResponse(
    @SerialName("contained_in") val containedIn: List<String> = emptyList(),
    @SerialName("uploaded_by") val uploadedBy: Map<String, String> = emptyMap(),
)
