/*
 * Serializable album notify policy; on_photo_added maps to onPhotoAdded, null when omitted.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumNotifyPolicyDto(
    @SerialName("on_photo_added") val onPhotoAdded: String? = null,
)
