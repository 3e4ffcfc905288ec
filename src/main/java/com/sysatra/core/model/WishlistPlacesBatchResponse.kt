/*
 * Serializable batch response whose items list decodes as empty when the field is absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlacesBatchResponse(
    val items: List<WishlistPlacesBatchItemDto> = emptyList(),
)
