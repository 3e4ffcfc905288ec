/*
 * Serializable request body that names a single photo under the JSON key photo_id.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AckOriginalDownloadBody(
    @SerialName("photo_id") val photoId: String
)
