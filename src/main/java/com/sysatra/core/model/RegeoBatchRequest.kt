/*
 * Serializable wrapper that carries one batch of RegeoBatchItem entries under the JSON field
 * items.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RegeoBatchRequest(
    val items: List<RegeoBatchItem>,
)
