/*
 * Serializable root that pairs an account key (account_key) with entries looked up by string key;
 * missing fields decode as empty.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlaceCoordsFileDto(
    @SerialName("account_key") val accountKey: String = "",
    val entries: Map<String, WishlistPlaceCoordsEntryDto> = emptyMap(),
)
