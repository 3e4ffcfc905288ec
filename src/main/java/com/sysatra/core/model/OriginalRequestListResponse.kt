/*
 * Decodes one page of original requests; a missing requests field becomes an empty list and a
 * missing next_cursor becomes null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OriginalRequestListResponse(
    val requests: List<OriginalRequestDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
