package com.sysatra.feature.people

/**
 * 人物匹配结果。
 *
 * [displayName]：展示名，可能为 null。
 */
data class FamilyCentroidMatch(
    val personId: String,
    val score: Float,
    val displayName: String? = null,
)
