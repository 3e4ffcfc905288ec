/*
 * Carries a serializable nickname and avatar URL (JSON key avatar_url), both null when absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WeChatProfileDto(
    val nickname: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
