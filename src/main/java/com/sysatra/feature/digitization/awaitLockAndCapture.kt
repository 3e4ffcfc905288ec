/*
 * Waits a short grace period after quads are detected, then starts a capture only if scanning is
 * still in the searching phase. The phase and latest detections come through atomic references
 * shared across threads, while the Compose state holders are handed to beginCaptureWithQuads.
 */
package com.sysatra.feature.digitization

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

internal suspend fun awaitLockAndCapture(
    smoothed: List<NormalizedQuad>,
    phaseRef: AtomicReference<ScanCameraPhase>,
    lastQuadsRef: AtomicReference<List<NormalizedQuad>>,
    lockTransitionPending: AtomicBoolean,
    anchorCapturePending: AtomicBoolean,
    lockedQuads: MutableState<List<NormalizedQuad>>,
    phase: MutableState<ScanCameraPhase>,
    captureSession: MutableIntState,
) {
    // Two or more smoothed quads get a longer wait, for example 800 ms for two quads versus 550 ms
    // for one.
    val lockGrace = if (smoothed.size >= 2) 800L else 550L
    delay(lockGrace)
    // The phase may change during the delay, so the pending flag is cleared here to let a later
    // detection schedule a new lock.
    if (phaseRef.get() != ScanCameraPhase.Searching) {
        lockTransitionPending.set(false)
        return
    }
    // Prefer the most recent detection; fall back to the smoothed quads when none are left.
    val quadsToLock =
        lastQuadsRef.get().takeIf { it.isNotEmpty() } ?: smoothed
    beginCaptureWithQuads(
        anchorCapturePending,
        lockedQuads,
        phase,
        captureSession,
        quadsToLock,
    )
}
