/*
 * Fixed flags decide which search sources count as recent searches: explicit submits and settled
 * queries do, while chip taps, live typing and nearby searches do not.
 */
package com.sysatra.feature.timeline

/**
 * Search 页最近搜索记录策略：各类搜索来源是否记入最近搜索。
 */
object TimelineSearchRecentRecordingPolicy {
    /** 查询稳定后记录前的防抖毫秒数。 */
    const val SETTLED_QUERY_DEBOUNCE_MS: Long = 1200L

    const val RECORD_ON_EXPLICIT_SUBMIT: Boolean = true
    const val RECORD_ON_SETTLED_QUERY: Boolean = true
    const val RECORD_ON_BROWSE_CHIP_TAP: Boolean = false
    const val RECORD_ON_LIVE_TYPING: Boolean = false
    const val RECORD_ON_NEARBY: Boolean = false
}
