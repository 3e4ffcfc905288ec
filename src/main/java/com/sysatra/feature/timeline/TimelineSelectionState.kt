package com.sysatra.feature.timeline

/**
 * 多选模式子状态 — 只承载选区相关字段。
 */
data class TimelineSelectionState(
    val isSelectionMode: Boolean = false,
    val selectedIds: Set<Long> = emptySet(),
    val selectedOrder: List<Long> = emptyList(),
    /** 是否显示批量隐藏确认框。 */
    val showBatchHideConfirm: Boolean = false,
)
