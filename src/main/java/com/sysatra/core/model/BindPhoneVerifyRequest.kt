package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 绑定手机号验证请求体 */
@Serializable
data class BindPhoneVerifyRequest(
    val phone: String,
    @SerialName("sms_code") val smsCode: String,
)
