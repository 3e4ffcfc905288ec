/*
 * Serializable hotel identity; decoding requires id and name, while brand and group are optional.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HotelHistoryIdentity(
    val id: String,
    val name: String,
    val brand: String = "",
    val group: String = "",
)
