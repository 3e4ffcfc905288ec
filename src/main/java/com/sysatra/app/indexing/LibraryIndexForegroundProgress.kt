/*
 * Turns processed/total counts into the indexing phase, a progress-bar pair, banner counts and
 * percent text, clamping processed into 0..total throughout. shouldRepublish compares percent
 * values to throttle updates, and shouldKeepContinuedCapsule decides from run flags whether the
 * capsule stays.
 */
package com.sysatra.app.indexing

import kotlin.ranges.coerceIn

object LibraryIndexForegroundProgress {
    const val MIN_REPUBLISH_INTERVAL_MS = 3_000L

    /**
     * For example, (0, 50) gives Preparing(50), (20, 50) gives Scanning(20, 50), and (70, 50)
     * clamps to 50 and gives Finishing; any total of zero or less gives Organizing.
     */
    fun phase(processed: Int, total: Int): LibraryIndexForegroundPhase =
        when {
            total <= 0 -> LibraryIndexForegroundPhase.Organizing
            processed.coerceIn(0, total) <= 0 -> LibraryIndexForegroundPhase.Preparing(total)
            processed.coerceIn(0, total) >= total -> LibraryIndexForegroundPhase.Finishing
            else -> LibraryIndexForegroundPhase.Scanning(processed.coerceIn(0, total), total)
        }

    /** Progress bar values as (progress, max); (0, 0) when total ≤ 0. */
    fun progressBar(processed: Int, total: Int): Pair<Int, Int> =
        when {
            total <= 0 -> 0 to 0
            // When finished, max is total + 1 so the bar stays just short of full; for example,
            // (50, 50) gives (50, 51).
            processed.coerceIn(0, total) >= total -> total to total + 1
            else -> processed.coerceIn(0, total) to total
        }

    fun bannerCounts(processed: Int?, total: Int?): Pair<Int, Int> =
        if (processed == null || total == null || total <= 0) {
            0 to 0
        } else {
            val t = total
            val p = processed.coerceIn(0, t)
            p to t
        }

    fun shouldRepublish(
        previous: Pair<Int, Int>?,
        next: Pair<Int, Int>,
        elapsedMs: Long,
    ): Boolean {
        // A non-positive total is published only if nothing was published before.
        if (next.second <= 0) return previous == null
        if (previous == null) return true
        if (previous == next) return false
        val prevPct = percent(previous.first, previous.second)
        val nextPct = percent(next.first, next.second)
        // For example, (10, 300) to (11, 300) is 3% both times, so it waits for the interval; (10,
        // 300) to (12, 300) moves to 4% and publishes at once.
        if (prevPct != nextPct) return true
        return elapsedMs >= MIN_REPUBLISH_INTERVAL_MS
    }

    fun percent(processed: Int, total: Int): Int =
        if (total <= 0) -1 else (processed.coerceIn(0, total) * 100L / total).toInt()

    /** Short percentage text capped at 0–99; null when total ≤ 0 or when finished. */
    fun shortCriticalText(processed: Int, total: Int): String? {
        if (total <= 0) return null
        val p = processed.coerceIn(0, total)
        if (p >= total) return null
        return "${(p * 100L / total).toInt().coerceIn(0, 99)}%"
    }

    internal fun capsuleActions(paused: Boolean): List<LibraryIndexCapsuleAction> =
        listOf(if (paused) LibraryIndexCapsuleAction.Resume else LibraryIndexCapsuleAction.Pause)

    fun shouldKeepContinuedCapsule(
        hardStopped: Boolean,
        contentRunning: Boolean,
        contentFinalizing: Boolean,
        contentPaused: Boolean,
        processed: Int,
        total: Int,
        classifierUpgradePending: Boolean,
        photoWorkSettled: Boolean = false,
    ): Boolean {
        if (hardStopped) return false
        // Once photo work is settled, running or paused content no longer keeps the capsule; only
        // a pending classifier upgrade does.
        if (!photoWorkSettled) {
            if (contentRunning || contentFinalizing) return true
            if (contentPaused && total > 0 && processed < total) return true
        }
        return classifierUpgradePending
    }
}
