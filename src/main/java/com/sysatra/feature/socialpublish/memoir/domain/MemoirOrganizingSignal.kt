package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 派生 organizing 显示信号:是否完成/暂停、已整理数、总数、进度与可选的剩余时间文案。
 */
data class MemoirOrganizingSignal(
    val isComplete: Boolean,
    val isPaused: Boolean,
    val organizedCount: Int,
    val totalCount: Int,
    val ratio: Double,
    val etaText: String?,
)
