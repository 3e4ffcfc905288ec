package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 小程序分享卡片所用的分享令牌 */
@Serializable
data class MpShareResponseDto(
    @SerialName("mp_share_token") val mpShareToken: String,
)
