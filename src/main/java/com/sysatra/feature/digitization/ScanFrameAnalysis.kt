package com.sysatra.feature.digitization

import android.content.Context
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Analyzer step of [ScanCameraScreen]: detects the photos in one preview frame on the analyzer
 * thread, then updates the outlines and the lock on the main thread. A completed lock starts the
 * capture through [awaitLockAndCapture]. The frame is always closed.
 */
internal fun analyzeScanFrame(
    imageProxy: ImageProxy,
    context: Context,
    phaseRef: AtomicReference<ScanCameraPhase>,
    autoLockRef: AtomicReference<Boolean>,
    lastQuadsRef: AtomicReference<List<NormalizedQuad>>,
    scanSession: ScanCameraLockTracker,
    lockTransitionPending: AtomicBoolean,
    anchorCapturePending: AtomicBoolean,
    shutterFreeze: AtomicBoolean,
    scope: CoroutineScope,
    bufferAspectState: MutableFloatState,
    quadsState: MutableState<List<NormalizedQuad>>,
    flickerAutoDetectOnState: MutableState<Boolean>,
    lockProgressState: MutableFloatState,
    lockedQuadsState: MutableState<List<NormalizedQuad>>,
    phaseState: MutableState<ScanCameraPhase>,
    captureSessionState: MutableIntState,
) {
    try {
        val phase = phaseRef.get()
        // Nothing is detected while preparing, after capture, or while the shutter is frozen.
        if ((phase != ScanCameraPhase.Searching && phase != ScanCameraPhase.Capturing) || shutterFreeze.get()) return
        val result = ScanFrameDetector.detect(imageProxy)
        ContextCompat.getMainExecutor(context).execute {
            // A result from an earlier phase is dropped.
            if (phaseRef.get() != phase) return@execute
            bufferAspectState.floatValue = result.bufferAspect
            val capturing = phase == ScanCameraPhase.Capturing
            val smoothed = ScanPreviewQuadSmoother.smooth(
                ScanMultiPhotoDetector.refinePreviewQuads(result.quads, forCapture = capturing),
            )
            quadsState.value = smoothed
            if (capturing) {
                // The capture reads the latest outlines for its anchor frame.
                if (smoothed.isNotEmpty()) lastQuadsRef.set(smoothed)
                return@execute
            }
            if (autoLockRef.get() != true) return@execute
            val previous = lastQuadsRef.get()
            // A photo that jumped restarts the lock and shows the hold-steady hint.
            val jumped = previous.size == smoothed.size &&
                previous.zip(smoothed).any { (a, b) -> meanCornerDistance(a, b) > 0.075f }
            flickerAutoDetectOnState.value = jumped
            if (jumped) scanSession.reset()
            val stable = quadsStable(smoothed, previous)
            lastQuadsRef.set(smoothed)
            val locked = scanSession.update(smoothed, stable)
            lockProgressState.floatValue = scanSession.lockProgress
            // Only the first locked frame starts a capture; the flag is cleared when the phase
            // leaves Searching.
            if (locked && lockTransitionPending.compareAndSet(false, true)) {
                scope.launch {
                    awaitLockAndCapture(
                        smoothed = smoothed,
                        phaseRef = phaseRef,
                        lastQuadsRef = lastQuadsRef,
                        lockTransitionPending = lockTransitionPending,
                        anchorCapturePending = anchorCapturePending,
                        lockedQuads = lockedQuadsState,
                        phase = phaseState,
                        captureSession = captureSessionState,
                    )
                }
            }
        }
    } finally {
        imageProxy.close()
    }
}
