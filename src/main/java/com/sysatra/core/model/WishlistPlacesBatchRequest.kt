/*
 * Serializable batch request carrying a list of ids and an optional known_etags string map, null
 * by default.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlacesBatchRequest(
    val ids: List<String>,
    @SerialName("known_etags") val knownEtags: Map<String, String>? = null,
)
