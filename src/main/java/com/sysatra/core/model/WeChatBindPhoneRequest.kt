/*
 * Serializable payload holding a WeChat temporary token, a phone number and an SMS code, all
 * required, with snake_case keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WeChatBindPhoneRequest(
    @SerialName("wechat_temp_token") val wechatTempToken: String,
    val phone: String,
    @SerialName("sms_code") val smsCode: String,
)
