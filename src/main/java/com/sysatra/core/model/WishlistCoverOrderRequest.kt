/*
 * Serializable payload holding a list of id strings, sent under the key ids.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistCoverOrderRequest(
    val ids: List<String>,
)
