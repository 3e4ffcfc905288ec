package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ==============================
// 家庭加入申请相关模型
// ==============================

@Serializable
data class JoinRequestsListResponse(
    @SerialName("join_requests")
    val joinRequests: List<FamilyJoinRequestDto>,
)
