/*
 * Decides whether organizing has finished and derives the count, total and progress ratio shown
 * for it, purely from the state passed in. signal calls isComplete first and reuses that result,
 * so completion, count and total always agree.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/** 整理进度的纯函数判定:是否完成 + 显示用的计数、总数与进度。 */
object MemoirOrganizingGate {
    fun isComplete(
        isRunning: Boolean,
        isPaused: Boolean,
        isFinalizing: Boolean,
        processedCount: Int,
        totalCount: Int,
        completedMediaCount: Int,
    ): Boolean =
        when {
            // With a known total, only the processed count matters, even while running or paused:
            // 10 of 10 is complete, 9 of 10 is not.
            totalCount > 0 && processedCount >= totalCount -> true
            // With no total (zero or negative), completion needs every activity flag off and at
            // least one completed media item. Idle with zero completed items stays incomplete.
            totalCount <= 0 && !isRunning && !isPaused && !isFinalizing && completedMediaCount > 0 -> true
            else -> false
        }

    /**
     * 派生 organizing 显示信号。
     *
     * - 有总数时:用 `safeProcessed` / `totalCount`。
     * - 无总数但已完成:计数与总数都兜底到 `completedMediaCount`,进度为 1.0。
     * - 其余:计数与总数为 0,进度沿用 `displayProgress`。
     */
    fun signal(
        isRunning: Boolean,
        isPaused: Boolean,
        isFinalizing: Boolean,
        processedCount: Int,
        totalCount: Int,
        displayProgress: Double,
        etaText: String?,
        completedMediaCount: Int,
        safeProcessed: Int,
    ): MemoirOrganizingSignal {
        val isComplete = isComplete(
            isRunning = isRunning,
            isPaused = isPaused,
            isFinalizing = isFinalizing,
            processedCount = processedCount,
            totalCount = totalCount,
            completedMediaCount = completedMediaCount,
        )
        // With no total, a complete job falls back to completedMediaCount for both count and
        // total. For example, 7 completed items gives 7 of 7.
        val organizedCount = when {
            totalCount > 0 -> safeProcessed
            isComplete -> completedMediaCount
            else -> 0
        }
        val organizingTotalCount = when {
            totalCount > 0 -> totalCount
            isComplete -> completedMediaCount
            else -> 0
        }
        // A complete job always has a positive total here, so it shows 1.0 even if displayProgress
        // lags at, say, 0.97.
        val ratio = if (isComplete && organizingTotalCount > 0) 1.0 else displayProgress
        return MemoirOrganizingSignal(
            isComplete = isComplete,
            isPaused = isPaused,
            organizedCount = organizedCount,
            totalCount = organizingTotalCount,
            ratio = ratio,
            etaText = etaText,
        )
    }
}
