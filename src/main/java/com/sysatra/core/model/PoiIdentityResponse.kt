/*
 * Serializable wrapper for a list of identity items; a missing items field decodes to an empty
 * list.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PoiIdentityResponse(
    val items: List<PoiIdentityItemResponse> = emptyList(),
)
