/*
 * Tracks one touch gesture on the scrubber rail through its phases. beginTouch records the origin
 * and must come first. tick, driven by a clock, promotes a still press to Pressing and then to
 * Preview. move can engage Preview early on a vertical drag, cancel on sideways drift, and switch
 * between Preview and Months on a horizontal drag. end reads the anchor of the hovered month and
 * resets the phase to Track.
 */
package com.sysatra.feature.timeline

import kotlin.math.abs

class TimeScrubberController {
    var phase: TimeScrubberPhase = TimeScrubberPhase.Hidden
        private set

    var previewOrdinal: Int = 0
        private set

    var hoveredMonth: Int? = null
        private set

    private var touchStartedAt = 0L
    private var originX = 0f
    private var originY = 0f
    private var touching = false
    /**
     * Set when the finger drifts before engaging; tick and move then do nothing until the next
     * beginTouch.
     */
    private var cancelled = false

    val isTouching: Boolean
        get() = touching

    fun revealTrack() {
        if (phase == TimeScrubberPhase.Hidden) phase = TimeScrubberPhase.Track
    }

    fun concealIfIdle() {
        if (!phase.isPresenting) phase = TimeScrubberPhase.Hidden
    }

    fun beginTouch(
        x: Float,
        y: Float,
        nowMillis: Long,
        yearCount: Int,
        heightPx: Float,
    ) {
        touching = true
        cancelled = false
        touchStartedAt = nowMillis
        originX = x
        originY = y
        hoveredMonth = null
        // The ordinal follows the touch-down point at once, so Preview starts on the year under
        // the finger.
        previewOrdinal = TimeScrubberRailLayout.ordinal(y, yearCount, heightPx)
    }

    fun tick(nowMillis: Long) {
        if (!touching || cancelled || phase.isEngaged) return
        val elapsed = nowMillis - touchStartedAt
        if (elapsed >= TimeScrubberTuning.PRESS_FEED_FORWARD_MS &&
            phase != TimeScrubberPhase.Pressing
        ) {
            phase = TimeScrubberPhase.Pressing
        }
        // When one tick already sees 400 ms or more, both steps run and the phase goes straight to
        // Preview.
        if (elapsed >= TimeScrubberTuning.LONG_PRESS_MS &&
            phase == TimeScrubberPhase.Pressing
        ) {
            phase = TimeScrubberPhase.Preview
        }
    }

    fun move(
        x: Float,
        y: Float,
        zoneWidth: Float,
        yearCount: Int,
        heightPx: Float,
        monthIndexUnderFinger: Int?,
    ) {
        if (!touching || cancelled) return
        val dx = x - originX
        val dy = y - originY
        if (!phase.isEngaged) {
            // Vertical travel is checked first, so a drag of 20 px or more engages Preview without
            // the long press, even with sideways drift.
            if (abs(dy) >= TimeScrubberTuning.SWIPE_ENGAGE_PX) {
                phase = TimeScrubberPhase.Preview
                previewOrdinal = TimeScrubberRailLayout.ordinal(y, yearCount, heightPx)
                return
            }
            if (abs(dx) > TimeScrubberTuning.MOVEMENT_TOLERANCE_PX ||
                x < -TimeScrubberTuning.MOVEMENT_TOLERANCE_PX ||
                x > zoneWidth + TimeScrubberTuning.MOVEMENT_TOLERANCE_PX
            ) {
                // A cancelled touch cannot engage again; a visible press falls back to Track.
                cancelled = true
                if (phase == TimeScrubberPhase.Pressing) phase = TimeScrubberPhase.Track
            }
            return
        }
        // Expanding needs a leftward drag of 28 px, while collapsing only needs dx back above -16
        // px, so a dx between the two keeps the current state.
        if (phase == TimeScrubberPhase.Preview && dx <= -TimeScrubberTuning.PANEL_EXPAND_PX) {
            phase = TimeScrubberPhase.Months
        } else if (phase == TimeScrubberPhase.Months && dx >= -TimeScrubberTuning.PANEL_COLLAPSE_PX) {
            phase = TimeScrubberPhase.Preview
            hoveredMonth = null
        }
        when (phase) {
            TimeScrubberPhase.Preview -> previewOrdinal = TimeScrubberRailLayout.ordinal(y, yearCount, heightPx)
            TimeScrubberPhase.Months -> hoveredMonth = monthIndexUnderFinger
            else -> Unit
        }
    }

    fun end(commits: Boolean, months: List<TimeScrubberMonth>): Long? {
        val anchor = if (commits && phase == TimeScrubberPhase.Months) {
            // Only a committed release in Months yields a day: the hovered index must exist in
            // months and that month must be selectable, otherwise the result is null.
            hoveredMonth?.let(months::getOrNull)?.takeIf(TimeScrubberMonth::isSelectable)?.anchorDayMillis
        } else {
            null
        }
        touching = false
        cancelled = false
        hoveredMonth = null
        // Every end leaves the phase at Track, whatever it was before.
        phase = TimeScrubberPhase.Track
        return anchor
    }
}
