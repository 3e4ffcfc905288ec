/*
 * Drives a TimeScrubberController from raw pointer input, one gesture at a time. A first down
 * starts a touch, later events for that pointer become moves, and release ends the gesture and may
 * seek. Positions reach the controller in dp, and revision is bumped after each controller change.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

/**
 * Pointer plumbing only: feeds each gesture's touch, moves and release into [controller]
 * and hands the resulting jump target to the latest seek callback.
 */
internal suspend fun PointerInputScope.timeScrubberGestures(
    density: Density,
    controller: TimeScrubberController,
    hitSpace: ScrubberPointerSpace,
    latestCatalog: State<TimeScrubberCatalog>,
    revision: MutableIntState,
    latestRevealed: State<Boolean>,
    latestViewport: State<Long>,
    latestOnSeek: State<(Long) -> Unit>,
) {
    // Size is read once here, not per gesture, and converted to dp.
    val zoneWidthDp = size.width / density.density
    val trackHeightDp = size.height / density.density
    // 12 dp in pixels, passed to monthAt with the raw pixel position.
    val dragSlopPx = density.density * 12f
    awaitEachGesture {
        // requireUnconsumed = false lets a touch start even if another handler consumed the down.
        val down = awaitFirstDown(requireUnconsumed = false)
        controller.beginTouch(
            x = down.position.x / density.density,
            y = down.position.y / density.density,
            nowMillis = System.currentTimeMillis(),
            yearCount = latestCatalog.value.years.size,
            heightPx = trackHeightDp,
        )
        revision.intValue++
        while (true) {
            val event = awaitPointerEvent()
            // If the original pointer vanishes from the event, the loop exits without calling end.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Month hit-testing runs only in the Months phase; otherwise the controller gets null.
            val monthHit = if (controller.phase == TimeScrubberPhase.Months) {
                hitSpace.monthAt(change.position, dragSlopPx)
            } else {
                null
            }
            controller.move(
                x = change.position.x / density.density,
                y = change.position.y / density.density,
                zoneWidth = zoneWidthDp,
                yearCount = latestCatalog.value.years.size,
                heightPx = trackHeightDp,
                monthIndexUnderFinger = monthHit,
            )
            change.consume()
            revision.intValue++
            if (!change.pressed) {
                // Months of the previewed year; an out-of-range ordinal yields an empty list.
                val months = latestCatalog.value
                    .years.getOrNull(controller.previewOrdinal)
                    ?.let { latestCatalog.value.months(it.year) }
                    .orEmpty()
                val target = controller.end(commits = true, months = months)
                // Conceals only when the latest reveal flag is false.
                if (!latestRevealed.value) controller.concealIfIdle()
                revision.intValue++
                // Skip seeks that would not move the current viewport.
                if (target != null && !TimeScrubberJumpPolicy.isNoop(target, latestViewport.value)) {
                    latestOnSeek.value(target)
                }
                break
            }
        }
    }
}
