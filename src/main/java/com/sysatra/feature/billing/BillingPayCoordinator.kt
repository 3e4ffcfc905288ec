package com.sysatra.feature.billing

import com.sysatra.core.model.RechargeOrderResponseDto
import com.sysatra.core.model.RestorePackOrderResponseDto
import com.sysatra.core.model.SubscriptionOrderResponseDto

/**
 * Same tag as the foreground recovery logs, so both show under one filter.
 */
private const val TAG = "BillingPay"
private const val CHANNEL = "wechat_app"

/**
 * All three DTOs map to the same shape; payParams is kept as its toString() text, so its format
 * follows that type.
 */
private fun RechargeOrderResponseDto.toCreated() = BillingOrderCreated(
    orderNo = orderNo,
    amountFen = amountFen,
    payParamsRaw = payParams?.toString(),
)

private fun RestorePackOrderResponseDto.toCreated() = BillingOrderCreated(
    orderNo = orderNo,
    amountFen = amountFen,
    payParamsRaw = payParams?.toString(),
)

private fun SubscriptionOrderResponseDto.toCreated() = BillingOrderCreated(
    orderNo = orderNo,
    amountFen = amountFen,
    payParamsRaw = payParams?.toString(),
)
