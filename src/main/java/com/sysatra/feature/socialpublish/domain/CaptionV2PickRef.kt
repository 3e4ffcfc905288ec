package com.sysatra.feature.socialpublish.domain

/** 扁平化后某条候选的引用位置。 */
data class CaptionV2PickRef(
    val batchIndex: Int,
    val variantIndex: Int,
)
