/*
 * Decides, frame by frame, when a scan preview has held steady long enough to auto-capture, and
 * keeps a 0..1 lock progress for display. Each update call takes the detected quads plus the
 * caller's verdict on whether they matched the previous frame, counts the quads large and flat
 * enough to qualify, and moves the single-photo, multi-photo and presence counters up or down. The
 * peak qualifying count picks the mode: after two photos qualify, only a stable multi-photo streak
 * can capture until six single frames in a row clear it. An empty quad list resets all state, and
 * quadArea supplies every area threshold.
 */
package com.sysatra.feature.digitization

import android.util.Log
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Preview-space stability tracker driving scan lock progress / capture trigger.
 *
 * Frames without a confidently detected photo do not accumulate stability progress;
 * a real photo must be seen before auto-capturing.
 */
internal class ScanCameraLockTracker(
    private val logTag: String = "ScanPipeline",
    private val requiredStableHits: Int = 5,
    private val requiredMultiPhotoHits: Int = 5,
    private val presenceAutoLockHits: Int = 8,
) {
    var stableHits: Int = 0
        private set
    var multiPhotoStableHits: Int = 0
        private set
    var presentHits: Int = 0
        private set
    var lockProgress: Float = 0f
        private set

    /**
     * Counts frames in a row with at most one qualifying quad, capped at 6; any frame with two or
     * more qualifying quads sets it back to zero.
     */
    private var consecutiveSingleHits = 0
    private var loggedExpectMulti = false
    /** Peak qualifying quad count this session — drives multi-photo lock mode. */
    private var peakQuadCount = 0

    fun reset() {
        stableHits = 0
        multiPhotoStableHits = 0
        presentHits = 0
        consecutiveSingleHits = 0
        peakQuadCount = 0
        lockProgress = 0f
        loggedExpectMulti = false
    }

    /**
     * @return true when the caller should trigger camera capture now.
     */
    fun update(quads: List<NormalizedQuad>, stableAgainstLast: Boolean): Boolean {
        // No detection at all drops every counter and the mode, so progress restarts from zero.
        if (quads.isEmpty()) {
            reset()
            return false
        }

        // A quad qualifies at 1.8% or more of the normalized area with skew no higher than 0.35.
        val qualifying = quads.count { quadArea(it) >= 0.018f && it.skew() <= 0.35f }
        if (qualifying <= 1) {
            consecutiveSingleHits = min(consecutiveSingleHits + 1, 6)
            // Example: peak 3, then six frames with one qualifying quad; on the sixth the peak
            // falls to 1, ending multi mode, and each later single frame keeps resetting it.
            if (consecutiveSingleHits >= 6) {
                // Confirmed single framing — allow single-photo lock paths and reset multi bias.
                peakQuadCount = qualifying
            }
        } else {
            consecutiveSingleHits = 0
        }
        peakQuadCount = max(peakQuadCount, qualifying)

        val hasMultipleFrame = qualifying >= 2
        val expectMultiPhotoLock = peakQuadCount >= 2
        // Without two qualifying quads, one quad of at least 5% area is needed; weaker frames only
        // decay the stability counters below, while presentHits keeps its value.
        val hasConfidentPhoto = hasMultipleFrame || quads.any { quadArea(it) >= 0.05f }

        if (!hasConfidentPhoto) {
            multiPhotoStableHits = max(0, multiPhotoStableHits - 1)
            stableHits = max(0, stableHits - 1)
            recomputeLockProgress(hasMultipleFrame)
            return false
        }

        // The cap keeps the counter bounded during long sessions.
        presentHits = min(presentHits + 1, 1000)

        if (hasMultipleFrame) {
            multiPhotoStableHits = if (stableAgainstLast) {
                min(multiPhotoStableHits + 1, requiredMultiPhotoHits)
            } else {
                max(0, multiPhotoStableHits - 1)
            }
        } else {
            stableHits = if (stableAgainstLast) {
                min(stableHits + 1, requiredStableHits)
            } else {
                max(0, stableHits - 1)
            }
        }
        recomputeLockProgress(hasMultipleFrame)

        val multiReady = hasMultipleFrame && multiPhotoStableHits >= requiredMultiPhotoHits
        val singleReady = !hasMultipleFrame && !expectMultiPhotoLock &&
            stableHits >= requiredStableHits
        val presenceAutoLock = !expectMultiPhotoLock &&
            presentHits >= presenceAutoLockHits &&
            (quads.maxOfOrNull { quadArea(it) } ?: 0f) >= 0.12f

        // In multi mode only a full multi-photo streak captures; otherwise presence auto-lock can
        // fire (with the defaults, after 8 confident frames with the largest quad at 12% area)
        // even when stability never completed.
        val shouldCapture = when {
            expectMultiPhotoLock -> multiReady
            multiReady || singleReady || presenceAutoLock -> true
            else -> false
        }

        // Logs only when the mode flips, not on every frame.
        if (expectMultiPhotoLock != loggedExpectMulti) {
            loggedExpectMulti = expectMultiPhotoLock
            Log.i(
                logTag,
                "lock mode: expectMulti=$expectMultiPhotoLock peak=$peakQuadCount qualifying=$qualifying " +
                    "singleHits=$consecutiveSingleHits",
            )
        }
        if (shouldCapture) {
            Log.i(
                logTag,
                "lock: count=${quads.size} peak=$peakQuadCount multiHits=$multiPhotoStableHits " +
                    "stableHits=$stableHits presentHits=$presentHits expectMulti=$expectMultiPhotoLock",
            )
        }
        return shouldCapture
    }

    /**
     * Progress is the best counter fraction for the current frame type; e.g. presentHits 4 of 8
     * gives 0.5 and stableHits 3 of 5 gives 0.6, so 0.6. Presence counts in both modes.
     */
    private fun recomputeLockProgress(hasMultipleFrame: Boolean) {
        val multiLock = multiPhotoStableHits.toFloat() / requiredMultiPhotoHits.toFloat()
        val singleLock = stableHits.toFloat() / requiredStableHits.toFloat()
        val presenceLock = presentHits.toFloat() / presenceAutoLockHits.toFloat()
        val target = if (hasMultipleFrame) {
            max(multiLock, presenceLock)
        } else {
            max(singleLock, presenceLock)
        }
        lockProgress = target.coerceIn(0f, 1f)
    }
}

/** Shoelace area of the quad in normalized coordinates. */
fun quadArea(q: NormalizedQuad): Float {
    // Summing each corner's cross product with the next, wrapping to the first, then halving the
    // absolute value gives the area for either winding order.
    val pts = listOf(q.topLeft, q.topRight, q.bottomRight, q.bottomLeft)
    var sum = 0f
    for (i in pts.indices) {
        val a = pts[i]
        val b = pts[(i + 1) % pts.size]
        sum += a.x * b.y - b.x * a.y
    }
    return abs(sum) / 2f
}
