package com.sysatra.feature.socialpublish.domain

/**
 * 灵感区展示用的引用条目。
 */
data class CaptionQuoteMatch(
    val id: String,
    val type: String = "",
    val text: String = "",
    val author: String? = null,
    val source: String? = null,
    val dynasty: String? = null,
    val variant: String? = null,
)
