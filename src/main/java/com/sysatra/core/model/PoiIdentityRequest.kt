/*
 * Wraps item requests in one serializable body; items has no default, so decoding requires it.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PoiIdentityRequest(
    val items: List<PoiIdentityItemRequest>,
)
