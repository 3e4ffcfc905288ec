package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.Serializable

/** 匹配诗文 API 原始响应 */
@Serializable
data class QuoteMatchAPIItem(
    val id: String,
    val type: String = "",
    val text: String = "",
    val author: String? = null,
    val source: String? = null,
    val dynasty: String? = null,
    val variant: String? = null,
)
