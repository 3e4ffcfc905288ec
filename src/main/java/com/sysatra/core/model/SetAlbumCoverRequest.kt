/*
 * Serializable body holding a nullable fingerprint ID, sent under the snake_case key
 * fingerprint_id.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetAlbumCoverRequest(
    @SerialName("fingerprint_id") val fingerprintId: String?,
)
