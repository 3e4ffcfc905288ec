package com.sysatra.feature.billing

/** 微信 APP 支付拉起参数。 */
data class WeChatAppPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
)
