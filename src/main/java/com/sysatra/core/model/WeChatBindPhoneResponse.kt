/*
 * Models the serialized reply to a WeChat phone-binding request, mapping its snake_case JSON keys
 * onto nullable fields that default to null when the key is absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 微信绑定手机号的响应；带有令牌和用户时可通过 [asSession] 转为会话。
 */
@Serializable
data class WeChatBindPhoneResponse(
    val status: String,
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    val user: UserDto? = null,
    val family: FamilyDto? = null,
    @SerialName("existing_user") val existingUser: MergeUserSummaryDto? = null,
    @SerialName("wechat_temp_token_renewed") val wechatTempTokenRenewed: String? = null,
) {
    fun asSession(): AuthSessionResponse? {
        // A session needs both accessToken and user; if either is null, the result is null.
        val tokens = accessToken ?: return null
        val u = user ?: return null
        // A missing refresh token becomes an empty string through orEmpty, while family passes
        // through and may stay null.
        return AuthSessionResponse(
            accessToken = tokens,
            refreshToken = refreshToken.orEmpty(),
            user = u,
            family = family,
        )
    }
}
