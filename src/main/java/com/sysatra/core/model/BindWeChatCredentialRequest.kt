package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** 绑定微信凭证请求体 */
@Serializable
data class BindWeChatCredentialRequest(val code: String)
