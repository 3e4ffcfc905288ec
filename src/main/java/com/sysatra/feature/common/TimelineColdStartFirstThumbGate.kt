/*
 * A process-wide one-shot flag held in a StateFlow: fulfill sets it true, waitUntilFulfilled
 * suspends with no time limit until it is true, and wait polls it until a deadline and then
 * returns whatever the flag holds.
 */
package com.sysatra.feature.common

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** 冷启动时的**时间线首缩略就绪**门闸，分析侧可等待其就绪后再起跑。 */
object TimelineColdStartFirstThumbGate {
    private val fulfilled = MutableStateFlow(false)

    /** 首缩略出现后的稳定缓冲时长。 */
    const val POST_FIRST_THUMB_SETTLE_MS: Long = 400L

    const val DEFAULT_POLL_MS: Int = 50

    /** 超时后返回当前状态，不会无限等待。 */
    const val DEFAULT_MAX_WAIT_MS: Int = 8_000

    val hasFulfilled: Boolean
        get() = fulfilled.value

    fun fulfill() {
        fulfilled.value = true
    }

    suspend fun waitUntilFulfilled() {
        if (fulfilled.value) return
        // Suspends until the flow holds true, with no timeout.
        fulfilled.first { it }
    }

    suspend fun wait(
        maxMilliseconds: Int = DEFAULT_MAX_WAIT_MS,
        pollMilliseconds: Int = DEFAULT_POLL_MS,
    ): Boolean {
        if (fulfilled.value) return true
        // Multiplying by a Long keeps this from overflowing Int; 8_000 ms gives 8_000_000_000 ns.
        val deadlineNanos = System.nanoTime() + maxMilliseconds * 1_000_000L
        while (System.nanoTime() < deadlineNanos) {
            if (fulfilled.value) return true
            delay(pollMilliseconds.toLong())
        }
        return fulfilled.value
    }

    fun resetForTesting() {
        fulfilled.value = false
    }
}
