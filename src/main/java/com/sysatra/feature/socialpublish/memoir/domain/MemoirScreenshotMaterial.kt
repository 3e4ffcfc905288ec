package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 截图的文字物料。无 Android Context 依赖的纯值类型。
 */
data class MemoirScreenshotMaterial(
    val platform: String?,
    val snippet: String,
    val location: String? = null,
    val dateLabel: String? = null,
)
