package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 微信登录 · code 交换请求
// body: { "code": "...", "device_id": "... (可选)" }
@Serializable
data class WeChatExchangeRequest(
    val code: String,
    @SerialName("device_id")
    val deviceId: String? = null
)
