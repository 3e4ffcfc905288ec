/*
 * Decodes the WeChat login exchange reply; every field except status defaults to null, so absent
 * JSON keys become null, and asSession decides which reply shape arrived.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 微信登录交换响应
 *
 *  - 可能直接带回正式 token、用户与家庭信息
 *  - 也可能只带回微信临时 token 与微信资料
 */
@Serializable
data class WeChatExchangeResponse(
    val status: String,
    // --- 正式会话字段 ---
    @SerialName("access_token")  val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    val user: UserDto? = null,
    val family: FamilyDto? = null,
    // --- 微信临时凭证与资料 ---
    @SerialName("wechat_temp_token") val wechatTempToken: String? = null,
    @SerialName("wechat_profile")    val wechatProfile: WeChatProfileDto? = null,
) {
    /** 把响应折叠成 [AuthSessionResponse]；缺少 access token 或 user 时返回 null */
    fun asSession(): AuthSessionResponse? {
        // A reply carrying only the temporary WeChat token stops here, returning null.
        val at = accessToken ?: return null
        val u = user ?: return null
        // A missing refresh token becomes an empty string, while family may stay null.
        return AuthSessionResponse(
            accessToken = at,
            refreshToken = refreshToken.orEmpty(),
            user = u,
            family = family,
        )
    }
}
