package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 相册分享给社群后的授权行 */
@Serializable
data class AlbumGroupAccessGrantDto(
  @SerialName("group_id")   val groupId: String,
  @SerialName("group_name") val groupName: String,
  @SerialName("group_type") val groupType: String,
  val role: String,
  @SerialName("member_count") val memberCount: Int = 0,
  @SerialName("created_at")   val createdAt: String? = null,
)
