/*
 * Serializable response with one status string; its default lets JSON that omits status still
 * decode.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistStatusResponse(
    val status: String = "",
)
