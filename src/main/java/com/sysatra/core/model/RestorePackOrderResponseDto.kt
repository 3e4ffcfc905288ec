/*
 * Decodes a restore-pack order from JSON with snake_case keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so a missing key yields an empty string, zero or null; payParams
 * stays an undecoded JsonElement.
 */
@Serializable
data class RestorePackOrderResponseDto(
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("amount_fen") val amountFen: Int = 0,
    @SerialName("count_2k") val count2K: Int = 0,
    @SerialName("count_4k") val count4K: Int = 0,
    val channel: String = "",
    val status: String = "",
    @SerialName("pay_params") val payParams: JsonElement? = null,
)
