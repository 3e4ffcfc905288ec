/*
 * Request body that serializes one visibility flag under the JSON key is_public.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistVisibilityRequest(
    @SerialName("is_public") val isPublic: Boolean
)
