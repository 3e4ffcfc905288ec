package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 订阅下单响应数据；金额单位为分，pay_params 为原始 JSON。
 */
@Serializable
data class SubscriptionOrderResponseDto(
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("amount_fen") val amountFen: Int = 0,
    @SerialName("list_price_fen") val listPriceFen: Int = 0,
    @SerialName("credit_fen") val creditFen: Int = 0,
    @SerialName("payable_fen") val payableFen: Int = 0,
    @SerialName("is_upgrade") val isUpgrade: Boolean = false,
    @SerialName("pay_flow") val payFlow: String? = null,
    @SerialName("tier") val tier: String = "",
    @SerialName("period") val period: String = "",
    @SerialName("channel") val channel: String = "",
    @SerialName("status") val status: String = "",
    @SerialName("pay_params") val payParams: JsonElement? = null,
)
