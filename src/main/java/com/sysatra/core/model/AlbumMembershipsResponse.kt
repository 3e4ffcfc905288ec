/*
 * Serializable page of album membership rows; a missing next_cursor key decodes to null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumMembershipsResponse(
    val items: List<AlbumMembershipRowDto>,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
