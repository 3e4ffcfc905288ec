package com.sysatra.feature.common

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 记录网格滚动交互状态与缩略图刷新轮次。
 */
object GridScrollPerformanceGate {
    /**
     * The volatile copy lets plain reads skip the flow. Both values are written together in
     * setScrollInteractionActive.
     */
    @Volatile
    private var scrollInteractionActive = false

    private val scrollInteractionActiveState = MutableStateFlow(false)

    /** 每次调用 [bumpThumbnailRefreshEpoch] 时 +1。 */
    private val thumbnailRefreshEpochState = MutableStateFlow(0)

    val scrollInteractionActiveFlow: StateFlow<Boolean> =
        scrollInteractionActiveState.asStateFlow()

    val thumbnailRefreshEpochFlow: StateFlow<Int> =
        thumbnailRefreshEpochState.asStateFlow()

    fun isScrollInteractionActive(): Boolean = scrollInteractionActive

    fun setScrollInteractionActive(active: Boolean) {
        scrollInteractionActive = active
        scrollInteractionActiveState.value = active
    }

    fun bumpThumbnailRefreshEpoch() {
        thumbnailRefreshEpochState.value = thumbnailRefreshEpochState.value + 1
    }

    /**
     * Returns at once if idle. Otherwise it returns when idle or after maxPolls delays (default
     * 200 × 120 ms = 24 s), without saying which.
     */
    suspend fun waitUntilIdle(pollIntervalMs: Long = 120L, maxPolls: Int = 200) {
        var polls = 0
        while (scrollInteractionActive && polls < maxPolls) {
            delay(pollIntervalMs)
            polls++
        }
    }
}
