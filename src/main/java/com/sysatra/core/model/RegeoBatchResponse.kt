/*
 * Serializable batch result whose items default to an empty list when the field is missing from
 * decoded JSON.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RegeoBatchResponse(
    val items: List<RegeoBatchResponseItem> = emptyList(),
)
