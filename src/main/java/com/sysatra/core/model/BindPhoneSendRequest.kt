package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** 绑定（或换绑）手机号发送验证码请求体 */
@Serializable
data class BindPhoneSendRequest(val phone: String)
