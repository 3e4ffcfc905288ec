/*
 * Decodes a recharge order reply from snake_case JSON keys; every field has a default, so absent
 * keys yield empty, zero or null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RechargeOrderResponseDto(
    @SerialName("order_no")
    val orderNo: String = "",
    @SerialName("amount_fen")
    val amountFen: Int = 0,
    @SerialName("credits_base")
    val creditsBase: Int = 0,
    @SerialName("credits_bonus")
    val creditsBonus: Int = 0,
    val channel: String = "",
    val status: String = "",
    @SerialName("pay_params")
    val payParams: kotlinx.serialization.json.JsonElement? = null,
)
