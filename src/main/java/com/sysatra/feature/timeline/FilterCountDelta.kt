package com.sysatra.feature.timeline

/**
 * Whether filter counts need a refresh.
 */
data class FilterCountDelta(
    val needsRefresh: Boolean,
) {
    /**
     * These are shared instances for both outcomes. Equality compares only needsRefresh.
     */
    companion object {
        val unchanged: FilterCountDelta = FilterCountDelta(false)

        val refresh: FilterCountDelta = FilterCountDelta(true)
    }
}
