package com.sysatra.feature.common

/**
 * 同页拖放合并态。
 */
data class PhotoGridSceneMergeState(
    val draggingId: Long? = null,
    val dropTargetId: Long? = null,
)
