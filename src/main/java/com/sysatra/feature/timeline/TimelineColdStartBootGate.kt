/*
 * Holds a one-way boolean StateFlow that callers read, observe or suspend on until the head window
 * is marked published.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 冷启动头窗发布信号：头窗发布前，等待方挂起；发布后放行。
 */
object TimelineColdStartBootGate {
  private val headPublished = MutableStateFlow(false)

  fun isHeadPublished(): Boolean = headPublished.value

  /** 观察头窗是否已发布。 */
  fun observeHeadPublished(): StateFlow<Boolean> = headPublished.asStateFlow()

  suspend fun waitUntilHeadPublished() {
    if (headPublished.value) return
    // StateFlow replays its current value, so a mark made before this collects is still seen and
    // the wait ends.
    headPublished.first { it }
  }

  /**
   * 标记头窗已发布。
   */
  fun markHeadPublished() {
    headPublished.value = true
  }

  /** 重置为未发布状态。 */
  fun resetForTesting() {
    headPublished.value = false
  }
}
