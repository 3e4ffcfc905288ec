package com.sysatra.feature.timeline

/**
 * Search 页的返回包装：除 [records] 外带出 records 为空的原因，
 * 让 UI 层按不同原因展示不同的空状态。
 */
data class TimelineSearchResult(
    val records: List<TimelinePhoto>,
    val emptyReason: TimelineSearchEmptyReason = TimelineSearchEmptyReason.NONE,
    /** 查询中识别出的内容维度名称，没有时为 null。 */
    val contentDimensionName: String? = null,
) {
    /**
     * Derived only from emptyReason, not from records, so it is true solely for
     * NATURAL_LANGUAGE_UNAVAILABLE.
     */
    val naturalLanguageUnavailable: Boolean
        get() = emptyReason == TimelineSearchEmptyReason.NATURAL_LANGUAGE_UNAVAILABLE
}
