/*
 * Serializable request body with one optional binding mode, keyed binding_mode in the payload,
 * defaulting to null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateAlbumInviteRequest(
    @SerialName("binding_mode") val bindingMode: String? = null,
)
