package com.sysatra.feature.digitization

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Process-wide: survives screen recreation and is shared by every session.
 */
private val latestAuxFrame = AtomicReference<Bitmap?>(null)

private val auxFrameTick = AtomicInteger(0)

private fun isPermissionGranted(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionGranted(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isTorchOn(state: MutableState<Boolean>): Boolean = state.value

private fun setTorchOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun phaseOf(state: MutableState<ScanCameraPhase>): ScanCameraPhase = state.value

private fun previewQuadsOf(state: MutableState<List<NormalizedQuad>>): List<NormalizedQuad> = state.value

internal fun savedQuadsOf(state: MutableState<List<NormalizedQuad>>): List<NormalizedQuad> = state.value

internal fun bufferAspectOf(state: MutableFloatState): Float = state.floatValue

private fun errorMessageOf(state: MutableState<String?>): String? = state.value

private fun statusTextOf(state: MutableState<String>): String = state.value

private fun isFocusLocked(state: MutableState<Boolean>): Boolean = state.value

private fun setFocusLocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isCaptureRequested(state: MutableState<Boolean>): Boolean = state.value

private fun setCaptureRequested(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun previewScaleOf(state: MutableFloatState): Float = state.floatValue

private fun cameraOf(state: MutableState<Camera?>): Camera? = state.value

private fun isCameraBound(state: MutableState<Boolean>): Boolean = state.value

private fun setCameraBound(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun selectedSizeIndexOf(state: MutableState<Int?>): Int? = state.value

private fun isRetakePending(state: MutableState<Boolean>): Boolean = state.value

private fun setRetakePending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun captureCountOf(state: MutableIntState): Int = state.intValue

private fun lockProgressOf(state: MutableFloatState): Float = state.floatValue

private fun isCaptureInFlight(state: MutableState<Boolean>): Boolean = state.value

internal fun setCaptureInFlight(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun permissionCallback(permissionGranted: MutableState<Boolean>, granted: Boolean) {
    setPermissionGranted(permissionGranted, granted)
}

private fun permissionEffect(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionGranted: MutableState<Boolean>,
    disposableScope: DisposableEffectScope,
): DisposableEffectResult = with(disposableScope) {
    // Requests the permission each time the effect starts while it is not granted. The result
    // arrives through permissionCallback.
    if (!isPermissionGranted(permissionGranted)) {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // The launcher is owned by Compose, so there is nothing to release here.
    onDispose { Unit }
}

private fun preferLargestSize(sizes: List<Size>, rotationDegrees: Int): List<Size> {
    // Area is computed in Long so large sensor sizes cannot overflow Int. An empty list returns
    // the input unchanged.
    val largest = sizes.maxByOrNull { it.width.toLong() * it.height }
    return largest?.let { listOf(it) } ?: sizes
}

internal fun beginCaptureWithQuads(
    captureStarted: AtomicBoolean,
    savedQuads: MutableState<List<NormalizedQuad>>,
    phaseState: MutableState<ScanCameraPhase>,
    captureCount: MutableIntState,
    rawQuads: List<NormalizedQuad>,
) {
    val sorted = ScanMultiPhotoDetector.sortForDisplay(rawQuads)
    val refined = ScanMultiPhotoDetector.refinePreviewQuads(sorted, inCapture = true)
    // If refinement rejects every quad, the sorted detector quads are saved clamped instead. Empty
    // raw input saves an empty list.
    val toSave = refined.ifEmpty { sorted.map { it.clamped() } }
    setSavedQuads(savedQuads, toSave)
    setPhase(phaseState, ScanCameraPhase.Capturing)
    // Saved quads and phase are set before the started flag, so the Capturing branch only sees
    // started once quads exist.
    captureStarted.set(true)
    setCaptureCount(captureCount, captureCountOf(captureCount) + 1)
}

private fun resetScanSessionForRetake(
    lockTracker: ScanCameraLockTracker,
    lastDetectedQuads: AtomicReference<List<NormalizedQuad>>,
    captureStarted: AtomicBoolean,
    captureCompleted: AtomicBoolean,
    captureRequested: AtomicBoolean,
    sessionGeneration: Int,
    phaseState: MutableState<ScanCameraPhase>,
    retakeInProgress: MutableState<Boolean>,
    previewQuads: MutableState<List<NormalizedQuad>>,
    savedQuads: MutableState<List<NormalizedQuad>>,
    captureCount: MutableIntState,
    lockProgress: MutableFloatState,
    focusLocked: MutableState<Boolean>,
    captureRequestedState: MutableState<Boolean>,
    selectedSizeIndex: MutableState<Int?>,
    captureInFlight: MutableState<Boolean>,
) {
    // Returns every UI and tracker value to the state of a fresh search. The detector, smoother
    // and tracker singletons are cleared too, so no old history carries into the retake.
    setPhase(phaseState, ScanCameraPhase.Searching)
    setRetakePending(retakeInProgress, true)
    setPreviewQuads(previewQuads, emptyList())
    setSavedQuads(savedQuads, emptyList())
    setCaptureCount(captureCount, 0)
    setLockProgress(lockProgress, 0f)
    setFocusLocked(focusLocked, false)
    setCaptureRequested(captureRequestedState, false)
    setSelectedSizeIndex(selectedSizeIndex, null)
    lockTracker.reset()
    ScanPreviewQuadSmoother.reset()
    ScanFrameDetector.resetLogState()
    lastDetectedQuads.set(emptyList())
    captureStarted.set(false)
    captureCompleted.set(false)
    captureRequested.set(false)
    // In-flight is cleared last, after all capture flags, so no capture path sees a half-reset
    // session.
    setCaptureInFlight(captureInFlight, false)
    Log.i("ScanPipeline", "camera session reset for retake gen=$sessionGeneration")
}

private fun analysisEffect(
    imageAnalysis: ImageAnalysis,
    analysisExecutor: ExecutorService,
    phaseRef: AtomicReference<ScanCameraPhase>,
    context: Context,
    captureStarted: AtomicBoolean,
    captureCompleted: AtomicBoolean,
    lastDetectedQuads: AtomicReference<List<NormalizedQuad>>,
    lockSearchEnabled: AtomicReference<Boolean>,
    lockTracker: ScanCameraLockTracker,
    captureRequested: AtomicBoolean,
    scope: CoroutineScope,
    bufferAspect: MutableFloatState,
    previewQuads: MutableState<List<NormalizedQuad>>,
    captureRequestedState: MutableState<Boolean>,
    lockProgress: MutableFloatState,
    savedQuads: MutableState<List<NormalizedQuad>>,
    phaseState: MutableState<ScanCameraPhase>,
    captureCount: MutableIntState,
    disposableScope: DisposableEffectScope,
): DisposableEffectResult = with(disposableScope) {
    imageAnalysis.setAnalyzer(analysisExecutor) { imageProxy ->
        try {
            val phase = phaseRef.get()
            when (phase) {
                ScanCameraPhase.Searching -> {
                    val result = ScanFrameDetector.detect(imageProxy)
                    // Detection runs on the analysis executor; all Compose and tracker state is
                    // written only on the main thread.
                    ContextCompat.getMainExecutor(context).execute {
                        // The phase may have changed between analysis and this posted block; stale
                        // Searching results must not touch state once capture has begun.
                        if (phaseRef.get() != ScanCameraPhase.Searching) return@execute
                        setBufferAspect(bufferAspect, result.bufferAspect)
                        val refined = ScanMultiPhotoDetector.refinePreviewQuads(result.quads, inCapture = false)
                        val smoothed = ScanPreviewQuadSmoother.smooth(refined)
                        val prevCount = previewQuadsOf(previewQuads).size
                        if (smoothed.size != prevCount) {
                            Log.i(
                                "ScanPipeline",
                                "detect preview: $prevCount -> ${smoothed.size} quads",
                            )
                        }
                        // The reference must always hold a list, empty rather than null, or this
                        // throws on the main thread.
                        val prevQuads = lastDetectedQuads.get()!!
                        val stable = quadsStable(smoothed, prevQuads)
                        val changed = smoothed.size != prevCount
                        // Provisional value: the empty-quads and jump branches below may override
                        // it in the same frame.
                        setCaptureRequested(
                            captureRequestedState,
                            smoothed.isNotEmpty() && (changed || !stable),
                        )
                        setPreviewQuads(previewQuads, smoothed)
                        if (lockSearchEnabled.get()) {
                            // Losing every quad drops the baseline and lock progress, so the next
                            // detection starts a lock from zero.
                            if (smoothed.isEmpty()) {
                                lastDetectedQuads.set(emptyList())
                                lockTracker.reset()
                                setLockProgress(lockProgress, 0f)
                                setCaptureRequested(captureRequestedState, false)
                                return@execute
                            }
                            // A quad that jumped too far from its last position restarts the lock.
                            if (
                                prevQuads.isNotEmpty() &&
                                prevQuads.size == smoothed.size &&
                                prevQuads.zip(smoothed).any { (a, b) ->
                                    meanCornerDistance(a, b) > 0.075f
                                }
                            ) {
                                lockTracker.reset()
                                setLockProgress(lockProgress, 0f)
                                setCaptureRequested(captureRequestedState, true)
                            }
                            // While frames stay stable the baseline is kept, so slow drift adds up
                            // against it and can still exceed the 0.075 jump check below.
                            if (!stable) {
                                lastDetectedQuads.set(smoothed)
                            }
                            val locked = lockTracker.update(smoothed, stable)
                            setLockProgress(lockProgress, lockTracker.getLockProgress())
                            // compareAndSet lets only the first locked frame launch a capture;
                            // later locked frames see true and do nothing until the flag is reset.
                            if (locked && captureRequested.compareAndSet(false, true)) {
                                scope.launch {
                                    captureSession(
                                        rawQuads = smoothed,
                                        phaseRef = phaseRef,
                                        lastDetectedQuads = lastDetectedQuads,
                                        captureRequested = captureRequested,
                                        captureStarted = captureStarted,
                                        savedQuads = savedQuads,
                                        phaseState = phaseState,
                                        captureCount = captureCount,
                                    )
                                }
                            }
                        }
                    }
                }
                ScanCameraPhase.Capturing -> {
                    // Detection stops once the capture completes, but auxiliary frames below are
                    // still kept for as long as the phase is Capturing.
                    if (captureStarted.get() && !captureCompleted.get()) {
                        val result = ScanFrameDetector.detect(imageProxy)
                        ContextCompat.getMainExecutor(context).execute {
                            // Same re-check for capture: results arriving after completion or
                            // before start are dropped.
                            if (!captureStarted.get() || captureCompleted.get()) return@execute
                            setBufferAspect(bufferAspect, result.bufferAspect)
                            val refined = ScanMultiPhotoDetector.refinePreviewQuads(result.quads, inCapture = true)
                            val smoothed = ScanPreviewQuadSmoother.smooth(refined)
                            if (smoothed.isNotEmpty()) {
                                setPreviewQuads(previewQuads, smoothed)
                                setSavedQuads(savedQuads, smoothed)
                                lastDetectedQuads.set(smoothed)
                            }
                        }
                    }
                    // Keep every third frame as a downscaled bitmap, replacing the previous one.
                    val tick = auxFrameTick.incrementAndGet()
                    // The counter is file-level and shared across sessions. After wrapping to
                    // negative values, multiples of 3 still give 0.
                    if (tick % 3 == 0) {
                        ScanImageProxyDecoder.toBitmap(imageProxy, maxEdge = 1600)?.let { bitmap ->
                            latestAuxFrame.get()?.recycle()
                            latestAuxFrame.set(bitmap)
                        }
                    }
                }
                else -> Unit
            }
        } finally {
            // CameraX delivers no further frames until each proxy is closed, so this runs on every
            // path, including when detection throws.
            imageProxy.close()
        }
    }

    onDispose {
        // Without clearing, the executor would keep receiving frames after the screen leaves.
        imageAnalysis.clearAnalyzer()
    }
}

private fun createPreviewView(
    captureUseCase: ImageCapture,
    imageAnalysis: ImageAnalysis,
    lifecycleOwner: LifecycleOwner,
    cameraState: MutableState<Camera?>,
    torchOn: MutableState<Boolean>,
    cameraBound: MutableState<Boolean>,
    ctx: Context,
): PreviewView {
    val previewView = PreviewView(ctx).apply {
        // COMPATIBLE uses a TextureView, so the preview can be transformed and layered like a
        // normal view. FILL_CENTER crops rather than letterboxes.
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }

    val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> =
        ProcessCameraProvider.getInstance(ctx)

    cameraProviderFuture.addListener(
        {
            val cameraProvider = cameraProviderFuture.get()
            // Before the view is attached there is no display, so rotation falls back to
            // ROTATION_0.
            val rotation = previewView.display?.rotation ?: Surface.ROTATION_0

            val previewUseCase = Preview.Builder()
                .setTargetRotation(rotation)
                .build()
                .also { preview -> preview.setSurfaceProvider(previewView.surfaceProvider) }

            captureUseCase.targetRotation = rotation
            imageAnalysis.targetRotation = rotation

            // Unbinding first lets the same capture and analysis use cases be bound again when the
            // view is recreated.
            cameraProvider.unbindAll()
            val camera = cameraProvider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                previewUseCase,
                captureUseCase,
                imageAnalysis,
            )
            setCamera(cameraState, camera)
            // A newly bound camera does not carry torch state over, so the current toggle is
            // reapplied.
            camera.cameraControl.enableTorch(isTorchOn(torchOn))
            // Marked bound only after the camera is stored and the torch set, so readers of this
            // flag can rely on cameraState.
            setCameraBound(cameraBound, true)
        },
        ContextCompat.getMainExecutor(ctx),
    )

    return previewView
}
