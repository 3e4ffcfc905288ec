/*
 * Groups pending, history and sent request DTOs; any list absent from the JSON decodes as empty.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OriginalRequestsFixture(
    val pending: List<OriginalRequestDto> = emptyList(),
    val history: List<OriginalRequestDto> = emptyList(),
    val sent: List<OriginalRequestDto> = emptyList(),
)
