/*
 * Serializable DTO for an album's upload policy that maps snake_case JSON keys to nullable flags.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every flag defaults to null, so a key missing from the payload stays distinct from an explicit
 * false.
 */
@Serializable
data class AlbumUploadPolicyDto(
    @SerialName("wifi_only") val wifiOnly: Boolean? = null,
    @SerialName("include_live_motion") val includeLiveMotion: Boolean? = null,
    @SerialName("include_video") val includeVideo: Boolean? = null,
    @SerialName("viewer_upload") val viewerUpload: Boolean? = null,
    @SerialName("auto_add_on_upload") val autoAddOnUpload: Boolean? = null,
    @SerialName("auto_publish_on_upload") val autoPublishOnUpload: Boolean? = null,
)
