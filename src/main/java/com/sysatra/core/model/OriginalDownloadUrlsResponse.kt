/*
 * Serializable wrapper around URL items; a missing list decodes as empty.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OriginalDownloadUrlsResponse(
    val urls: List<OriginalDownloadUrlItemDto> = emptyList(),
)
