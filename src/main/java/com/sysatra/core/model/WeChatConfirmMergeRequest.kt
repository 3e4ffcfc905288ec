package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 微信登录 · 手机确认请求
// body: { "wechat_temp_token": "...", "phone": "...", "sms_code": "...",
//        "merge_target_user_id": "... (可选)" }
@Serializable
data class WeChatConfirmMergeRequest(
    @SerialName("wechat_temp_token")
    val wechatTempToken: String,
    val phone: String,
    @SerialName("sms_code")
    val smsCode: String,
    // 可选：合并目标用户 ID
    @SerialName("merge_target_user_id")
    val mergeTargetUserId: String? = null
)
