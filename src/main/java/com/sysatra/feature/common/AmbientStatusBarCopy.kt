/*
 * Builds bottom bar strings from counts the caller passes in; percent is taken as given, not
 * computed here.
 */
package com.sysatra.feature.common

/** 底栏文案。 */
object AmbientStatusBarCopy {
    fun syncing(count: Int): String = "☁ $count 张同步中…"

    const val COMPLETED = "✓ 已同步"

    fun partialFailure(failed: Int): String = "☁ 同步中 · $failed 张失败"

    /**
     * Example: processed 30, total 120, percent 25 yields 整理照片 30 / 120 · 25%.
     */
    fun scanRunning(
        processed: Int,
        total: Int,
        percent: Int,
    ): String = "整理照片 $processed / $total · $percent%"

    fun scanPaused(
        processed: Int,
        total: Int,
    ): String = "整理已暂停 · $processed / $total"

    /** 采集已完成，正在收敛分组。 */
    fun scanFinalizing(total: Int): String = "整理照片 $total / $total · 分组中"
}
