package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 绑定 Apple 凭证请求体；email 可为空 */
@Serializable
data class BindAppleCredentialRequest(
    @SerialName("identity_token") val identityToken: String,
    @SerialName("authorization_code") val authorizationCode: String,
    @SerialName("apple_user_id") val appleUserId: String,
    val email: String? = null,
)
