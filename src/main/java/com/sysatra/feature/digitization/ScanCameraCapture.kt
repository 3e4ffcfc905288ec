/*
 * Runs a capture loop that takes one anchor photo and, when needed, extra photos merged into an
 * incremental glare-fusion session, returning that session's result. Before each pass,
 * ScanAdaptiveCapture.shouldStop checks the session, elapsed time and frame count. Multi-photo
 * mode or a low-glare anchor finishes right after the anchor.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Captures an anchor frame, then further frames for glare fusion until the adaptive policy stops.
internal suspend fun captureResult(
    scope: kotlinx.coroutines.CoroutineScope,
    anchorCapturePending: AtomicBoolean,
    lastQuadsRef: AtomicReference<List<NormalizedQuad>>,
    cameraForCapture: Camera?,
    imageCapture: ImageCapture,
    captureCallbackExecutor: java.util.concurrent.Executor,
    multiPhotoCapture: Boolean,
    lockedQuads: MutableState<List<NormalizedQuad>>,
    shutterFreeze: AtomicBoolean,
    shutterFrozen: MutableState<Boolean>,
): Pair<Bitmap, Int>? {
    val session = ScanGlareFusionService.IncrementalSession()
    val t0 = System.currentTimeMillis()
    var anchorDone = false
    var frames = 0
    while (scope.isActive) {
        val elapsed = System.currentTimeMillis() - t0
        if (ScanAdaptiveCapture.shouldStop(session, anchorDone, frames, elapsed)) break

        if (!anchorDone) {
            anchorCapturePending.set(false)
            // Uses the newest detected quads, falling back to the locked ones when the shared list
            // is empty.
            val quads = lastQuadsRef.get().takeIf { it.isNotEmpty() }
                ?: lockedQuads.value
            if (quads.isNotEmpty()) lockedQuads.value = quads
            Log.i("ScanPipeline", "capture anchor quads=${quads.size}")
            // The shutter freeze flags are set on the main thread so the Compose state write
            // happens there.
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                shutterFreeze.set(true)
                shutterFrozen.value = true
            }
            // A null anchor capture ends the whole attempt with null, not just this pass.
            val first = try {
                suspendCaptureWithAf(cameraForCapture, imageCapture, captureCallbackExecutor, quads)
            } finally {
                // NonCancellable lets the freeze be cleared even if the coroutine was cancelled
                // mid-capture.
                withContext(kotlinx.coroutines.NonCancellable + kotlinx.coroutines.Dispatchers.Main) {
                    shutterFreeze.set(false)
                    shutterFrozen.value = false
                }
            } ?: return null
            val effect = ScanAdaptiveCapture.ingest(first, session, hasAnchor = false)
            // If ingest does not return ANCHOR_SET, anchorDone stays false and the next pass
            // retries the anchor.
            if (effect == ScanAdaptiveIngestResult.ANCHOR_SET) {
                if (multiPhotoCapture) {
                    Log.i("ScanPipeline", "capture: multi-photo anchor-only (skip aux fusion)")
                } else {
                    val glare = ScanGlareFusionService.estimateGlareRatio(first)
                    // A glare ratio of 0.028 or more goes on to auxiliary fusion frames.
                    if (glare < 0.028f) {
                        Log.i("ScanPipeline", "capture: low glare=$glare anchor-only (skip aux fusion)")
                        return session.finish()
                    }
                    delay(350)
                    anchorDone = true
                }
                if (multiPhotoCapture) return session.finish()
            }
            frames++
        } else {
            val next = suspendCapturePhoto(imageCapture, captureCallbackExecutor)
            // A failed auxiliary capture adds no frame to the count.
            if (next != null) {
                ScanAdaptiveCapture.ingest(next, session, hasAnchor = true)
                frames++
            }
        }
        delay(400)
    }
    // Reached when the policy stops or the scope is cancelled.
    return session.finish()
}
