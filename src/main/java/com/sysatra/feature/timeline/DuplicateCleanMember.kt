package com.sysatra.feature.timeline

/** 一个查重缓存成员（已映射到规范重复组）。[pixelLongEdge] 用于保留者排序。 */
data class DuplicateCleanMember(
    val localId: String,
    val canonicalGroupId: String,
    val pixelLongEdge: Int,
)
