/*
 * Holds background work back until cold start settles. It waits for the head window signal and
 * then the first thumbnail, each with a time limit. It then pauses briefly and waits for scrolling
 * to go idle.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.common.GridScrollPerformanceGate
import com.sysatra.feature.common.TimelineColdStartFirstThumbGate
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 冷启动后台工作让步 gate。
 *
 * 等待顺序：[TimelineColdStartBootGate] 头窗已发布（或超时）-> [TimelineColdStartFirstThumbGate]（或超时）
 * -> 短暂延迟 -> [GridScrollPerformanceGate] 滚动空闲。
 */
object TimelineColdStartBackgroundWorkGate {

  const val HEAD_PUBLISHED_MAX_WAIT_MS = 8_000L

  /**
   * 后台工作开始前调用。
   */
  suspend fun waitUntilReady() {
    // A timeout just lets the wait go on; the null result is dropped, so work still starts if the
    // head is never published.
    withTimeoutOrNull(HEAD_PUBLISHED_MAX_WAIT_MS) {
      TimelineColdStartBootGate.waitUntilHeadPublished()
    }
    TimelineColdStartFirstThumbGate.wait(8_000, 50)
    delay(400L)
    GridScrollPerformanceGate.waitUntilIdle()
  }
}
