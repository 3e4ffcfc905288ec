/*
 * Runs one scan capture on the camera screen, from the shutter to the callback that receives the
 * result. A looping sweep animation runs while a capture helper on the default dispatcher returns
 * a fused bitmap and its frame count. A failed capture resets the shared lock state and returns
 * the phase to Searching. A successful one is classified against the clamped locked quads and sent
 * either to the album-page callback or to the single-page callback. The phase becomes Done only
 * after that callback returns.
 */
package com.sysatra.feature.digitization

import android.content.res.Resources
import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Captures a fused frame, classifies it and hands the result to the matching callback.
 */
internal suspend fun CoroutineScope.runScanCapture(
    lockTransitionPending: AtomicBoolean,
    anchorCapturePending: AtomicBoolean,
    lockTracker: ScanCameraLockTracker,
    resources: Resources,
    onProcessing: (Boolean) -> Unit,
    onCapturedSingle: (Bitmap, Int, String, NormalizedQuad) -> Unit,
    onCapturedAlbumPage: (ScanAlbumPageBatch) -> Unit,
    sweepAnim: Animatable<Float, AnimationVector1D>,
    lockedQuads: MutableState<List<NormalizedQuad>>,
    lastQuadsRef: AtomicReference<List<NormalizedQuad>>,
    cameraForCapture: Camera?,
    imageCapture: ImageCapture,
    captureCallbackExecutor: Executor,
    shutterFreeze: AtomicBoolean,
    shutterFrozen: MutableState<Boolean>,
    captureSession: MutableIntState,
    phase: MutableState<ScanCameraPhase>,
    bufferAspect: MutableFloatState,
    statusMain: MutableState<String>,
) {
    // Child of the caller's scope that swings the sweep between 0 and 1 with 1350 ms tweens until
    // it is cancelled.
    val sweepJob = launch {
        while (isActive) {
            sweepAnim.animateTo(1f, tween(1350))
            sweepAnim.animateTo(0f, tween(1350))
        }
    }

    // The capture helper is told to seed from the quads only when at least two are locked.
    val quadForSeed = lockedQuads.value.size >= 2
    val result =
        withContext(Dispatchers.Default) {
            captureResult(
                this,
                anchorCapturePending,
                lastQuadsRef,
                cameraForCapture,
                imageCapture,
                captureCallbackExecutor,
                quadForSeed,
                lockedQuads,
                shutterFreeze,
                shutterFrozen,
            )
        }
    // Cancelled before the null check, so the sweep stops on both the failure path and the success
    // path.
    sweepJob.cancel()

    // Clears both pending flags, the lock tracker and the preview smoother, so the next attempt
    // starts with no stale lock.
    if (result == null) {
        Log.w(
            "ScanPipeline",
            "capture failed session=${captureSession.value} reset to searching",
        )
        phase.value = ScanCameraPhase.Searching
        captureSession.value = 0
        lockTransitionPending.set(false)
        anchorCapturePending.set(false)
        lockTracker.reset()
        ScanPreviewQuadSmoother.reset()
        return
    }

    val (captured, frameCount) = result
    // The height is coerced to at least 1 to avoid dividing by zero. A 3000×4000 frame gives 0.75.
    val fusedAspect = captured.width.toFloat() / captured.height.coerceAtLeast(1)
    val locked = lockedQuads.value
    Log.i(
        "ScanPipeline",
        "capture fused frames=$frameCount lockedQuads=${locked.size} " +
            "size=${captured.width}x${captured.height} " +
            "fusedAspect=${"%.3f".format(fusedAspect)} previewAspect=${"%.3f".format(bufferAspect.floatValue)}",
    )
    // Logs a warning only. For example, fused 0.75 against preview 0.5625 differ by 0.1875, which
    // exceeds 0.06, so the locked seeds may be offset.
    if (kotlin.math.abs(fusedAspect - bufferAspect.floatValue) > 0.06f) {
        Log.w(
            "ScanPipeline",
            "FOV mismatch: previewAspect=${"%.3f".format(bufferAspect.floatValue)} vs " +
                "fusedAspect=${"%.3f".format(fusedAspect)} -> locked seed may be offset",
        )
    }
    locked.forEachIndexed { i, q ->
        Log.i(
            "ScanPipeline",
            "locked[$i] area=${"%.3f".format(q.normalizedArea())} skew=${"%.3f".format(q.skew())} " +
                "tl=(${"%.3f".format(q.topLeft.x)},${"%.3f".format(q.topLeft.y)})",
        )
    }
    // Quads are clamped before they are passed to classification.
    val seeds = locked.map { it.clamped() }

    statusMain.value = resources.getString(R.string.digit_camera_recognizing)
    val routing =
        withContext(Dispatchers.Default) {
            // If classify throws, the frame falls back to a single page. That page is seeded with
            // the first clamped quad, or with the default inset when none are locked.
            runCatching {
                ScanPageSplitService.classify(captured, frameCount, seeds)
            }.getOrElse {
                ScanPageSplitService.Routing.Single(
                    ProcessedScan(
                        sourceImage = captured,
                        seed = seeds.firstOrNull() ?: NormalizedQuad.defaultInset(),
                        frameCount = frameCount,
                    ),
                )
            }
        }
    // The processing flag brackets only the synchronous dispatch to a callback, not the
    // classification before it.
    onProcessing(true)
    when (routing) {
        is ScanPageSplitService.Routing.AlbumPage -> onCapturedAlbumPage(routing.batch)
        is ScanPageSplitService.Routing.Single -> {
            val p = routing.processed
            onCapturedSingle(
                p.sourceImage,
                p.frameCount,
                "${p.sourceImage.width}×${p.sourceImage.height}",
                p.seed,
            )
        }
    }
    onProcessing(false)
    phase.value = ScanCameraPhase.Done
}
