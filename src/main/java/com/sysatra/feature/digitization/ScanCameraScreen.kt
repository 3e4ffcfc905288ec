/*
 * Runs a CameraX scan screen. It binds a preview, a still capture and frame analysis to a
 * lifecycle, finds photo quads in analysis frames, and once a lock tracker reports the quads have
 * held still, launches awaitLockAndCapture. Frames are analyzed on a background executor, and
 * every state write is posted to the main executor; each posted block rechecks the phase or
 * capture flags, since they may have changed after posting. Atomics carry the session between
 * those threads, and Compose state holders carry it to the UI, so the retake reset clears both
 * sets together. Captured images are decoded from JPEG or YUV planes, turned upright, then
 * classified off the main thread and routed to a single-photo or album-page callback.
 */
package com.sysatra.feature.digitization

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FlashOff
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Holds the latest downscaled frame kept during Capturing. It is process-wide, so it outlives any
 * single screen; when a newer bitmap replaces it, the previous one is recycled.
 */
private val latestAuxFrame = AtomicReference<Bitmap?>(null)

/**
 * Counts Capturing-phase frames so that only every third is decoded. Nothing here resets it, so
 * the count carries over between sessions.
 */
private val auxFrameTick = AtomicInteger(0)

/**
 * These one-line getters and setters wrap Compose state holders, so the effects below can take
 * holders rather than values and read the current value whenever they later run.
 */
private fun isPermissionGranted(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionGranted(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isTorchOn(state: MutableState<Boolean>): Boolean = state.value

private fun setTorchOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun phaseOf(state: MutableState<ScanCameraPhase>): ScanCameraPhase = state.value

private fun setPhase(state: MutableState<ScanCameraPhase>, value: ScanCameraPhase) { state.value = value }

private fun previewQuadsOf(state: MutableState<List<NormalizedQuad>>): List<NormalizedQuad> = state.value

private fun setPreviewQuads(state: MutableState<List<NormalizedQuad>>, value: List<NormalizedQuad>) { state.value = value }

internal fun savedQuadsOf(state: MutableState<List<NormalizedQuad>>): List<NormalizedQuad> = state.value

private fun setSavedQuads(state: MutableState<List<NormalizedQuad>>, value: List<NormalizedQuad>) { state.value = value }

internal fun bufferAspectOf(state: MutableFloatState): Float = state.floatValue

private fun setBufferAspect(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun errorMessageOf(state: MutableState<String?>): String? = state.value

private fun statusTextOf(state: MutableState<String>): String = state.value

private fun isFocusLocked(state: MutableState<Boolean>): Boolean = state.value

private fun setFocusLocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isCaptureRequested(state: MutableState<Boolean>): Boolean = state.value

private fun setCaptureRequested(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun previewScaleOf(state: MutableFloatState): Float = state.floatValue

private fun cameraOf(state: MutableState<Camera?>): Camera? = state.value

private fun setCamera(state: MutableState<Camera?>, value: Camera?) { state.value = value }

private fun isCameraBound(state: MutableState<Boolean>): Boolean = state.value

private fun setCameraBound(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun selectedSizeIndexOf(state: MutableState<Int?>): Int? = state.value

private fun setSelectedSizeIndex(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun isRetakePending(state: MutableState<Boolean>): Boolean = state.value

private fun setRetakePending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Read by callers outside this file as well as by beginCaptureWithQuads when it increments the
 * count.
 */
internal fun captureCountOf(state: MutableIntState): Int = state.intValue

private fun setCaptureCount(state: MutableIntState, value: Int) { state.intValue = value }

private fun lockProgressOf(state: MutableFloatState): Float = state.floatValue

private fun setLockProgress(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun isCaptureInFlight(state: MutableState<Boolean>): Boolean = state.value

/**
 * Also called by the retake reset below, which clears the in-flight flag with the rest of the
 * session.
 */
internal fun setCaptureInFlight(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Result callback for the permission launcher; it stores the grant in the state holder the screen
 * reads.
 */
private fun permissionCallback(permissionGranted: MutableState<Boolean>, granted: Boolean) {
    setPermissionGranted(permissionGranted, granted)
}

private fun permissionEffect(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionGranted: MutableState<Boolean>,
    disposableScope: DisposableEffectScope,
): DisposableEffectResult = with(disposableScope) {
    // Asks for the camera permission only when it is not yet granted; a granted state skips the
    // launch. Nothing is held, so the dispose block has nothing to release.
    if (!isPermissionGranted(permissionGranted)) {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    onDispose { Unit }
}

/**
 * Keeps only the size with the largest pixel area, multiplied as Long so width times height cannot
 * overflow Int. For example, 4000x3000 and 1920x1080 give [4000x3000]; an empty list comes back
 * unchanged.
 */
private fun preferLargestSize(sizes: List<Size>, rotationDegrees: Int): List<Size> {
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
    // Sorts into display order first, so saved quads and later focus targets follow the same
    // order.
    val sorted = ScanMultiPhotoDetector.sortForDisplay(rawQuads)
    val refined = ScanMultiPhotoDetector.refinePreviewQuads(sorted, forCapture = true)
    // Refinement with capture settings may return nothing; in that case the sorted quads are kept,
    // each clamped.
    val toSave = refined.ifEmpty { sorted.map { it.clamped() } }
    setSavedQuads(savedQuads, toSave)
    setPhase(phaseState, ScanCameraPhase.Capturing)
    // Setting captureStarted lets the analyzer's Capturing branch start tracking the photos while
    // the capture runs.
    captureStarted.set(true)
    // Goes up by one per call and is set back to 0 only by resetScanSessionForRetake.
    setCaptureCount(captureCount, captureCountOf(captureCount) + 1)
}

/**
 * Puts the session back into Searching for a retake and marks the retake as pending. It clears the
 * UI holders (quads, count, progress, focus, request flag, selected size, in-flight) and the
 * analyzer's atomics together, so neither thread keeps state from the previous page.
 */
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
    // The smoother and the detector's log state are process-wide objects, so they are reset here
    // explicitly.
    ScanPreviewQuadSmoother.reset()
    ScanFrameDetector.resetLogState()
    // With no previous quads, the jump check in the analyzer cannot fire against the old page, and
    // quadsStable returns false until new quads are stored.
    lastDetectedQuads.set(emptyList())
    captureStarted.set(false)
    captureCompleted.set(false)
    // Clearing captureRequested lets the analyzer's compareAndSet succeed again, so a new lock can
    // launch awaitLockAndCapture.
    captureRequested.set(false)
    setCaptureInFlight(captureInFlight, false)
    Log.i("ScanPipeline", "camera session reset for retake gen=$sessionGeneration")
}

/**
 * Installs the frame analyzer and removes it on dispose. The phase is read once per frame from
 * phaseRef, and only that atomic picks the branch. Every frame is closed in finally whatever the
 * branch or any exception, which CameraX needs before it delivers the next frame.
 */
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
                    // Detection runs on the analysis thread while the frame is still open. Only
                    // the result crosses to the main thread, because the frame is closed in
                    // finally before the posted block runs.
                    val result = ScanFrameDetector.detect(imageProxy)
                    ContextCompat.getMainExecutor(context).execute {
                        // The phase may have moved on between posting and running, so a stale
                        // Searching result is dropped there.
                        if (phaseRef.get() != ScanCameraPhase.Searching) return@execute
                        setBufferAspect(bufferAspect, result.bufferAspect)
                        val refined = ScanMultiPhotoDetector.refinePreviewQuads(result.quads, forCapture = false)
                        val smoothed = ScanPreviewQuadSmoother.smooth(refined)
                        val prevCount = previewQuadsOf(previewQuads).size
                        if (smoothed.size != prevCount) {
                            Log.i(
                                "ScanPipeline",
                                "detect preview: $prevCount -> ${smoothed.size} quads",
                            )
                        }
                        val prevQuads = lastDetectedQuads.get()!!
                        // Stable means the same count as the stored quads and every pair within
                        // tolerance; an empty stored list always gives unstable.
                        val stable = quadsStable(smoothed, prevQuads)
                        val changed = smoothed.size != prevCount
                        // The flag is true while quads are present but their count changed or they
                        // moved. It is false when there are none, or when they are stable at the
                        // same count.
                        setCaptureRequested(
                            captureRequestedState,
                            smoothed.isNotEmpty() && (changed || !stable),
                        )
                        setPreviewQuads(previewQuads, smoothed)
                        // When lock search is off, only the preview quads and the request flag
                        // update; the tracker and stored quads stay untouched.
                        if (lockSearchEnabled.get()) {
                            // Losing every quad drops the stored reference and the lock progress,
                            // so the next lock starts from zero.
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
                                // The jump limit of 0.075 sits above the stability tolerances. A
                                // single quad whose corners moved 0.05 on average is unstable
                                // (above 0.038) but does not reset the lock (below 0.075).
                                lockTracker.reset()
                                setLockProgress(lockProgress, 0f)
                                setCaptureRequested(captureRequestedState, true)
                            }
                            if (!stable) {
                                // The reference is replaced only on unstable frames, so it stays
                                // anchored at the start of a still run. A slow drift then builds
                                // up against that anchor until it exceeds tolerance, instead of
                                // passing frame to frame.
                                lastDetectedQuads.set(smoothed)
                            }
                            // The tracker is given the stability verdict and returns whether the
                            // quads are locked; its progress is read after the update.
                            val locked = lockTracker.update(smoothed, stable)
                            setLockProgress(lockProgress, lockTracker.lockProgress)
                            // compareAndSet lets only one lock launch through until
                            // captureRequested is cleared. The launched call receives that same
                            // atomic as lockTransitionPending.
                            if (locked && captureRequested.compareAndSet(false, true)) {
                                scope.launch {
                                    awaitLockAndCapture(
                                        smoothed = smoothed,
                                        phaseRef = phaseRef,
                                        lastQuadsRef = lastDetectedQuads,
                                        lockTransitionPending = captureRequested,
                                        anchorCapturePending = captureStarted,
                                        lockedQuads = savedQuads,
                                        phase = phaseState,
                                        captureSession = captureCount,
                                    )
                                }
                            }
                        }
                    }
                }
                // During Capturing, detection runs only between captureStarted and
                // captureCompleted. Frame saving below runs for every Capturing frame, even
                // outside that window.
                ScanCameraPhase.Capturing -> {
                    if (captureStarted.get() && !captureCompleted.get()) {
                        val result = ScanFrameDetector.detect(imageProxy)
                        ContextCompat.getMainExecutor(context).execute {
                            // The capture may finish after posting, so the flags are checked again
                            // before any state is written.
                            if (!captureStarted.get() || captureCompleted.get()) return@execute
                            setBufferAspect(bufferAspect, result.bufferAspect)
                            val refined = ScanMultiPhotoDetector.refinePreviewQuads(result.quads, forCapture = true)
                            val smoothed = ScanPreviewQuadSmoother.smooth(refined)
                            // An empty detection keeps the last saved quads rather than clearing
                            // them mid-capture.
                            if (smoothed.isNotEmpty()) {
                                setPreviewQuads(previewQuads, smoothed)
                                setSavedQuads(savedQuads, smoothed)
                                lastDetectedQuads.set(smoothed)
                            }
                        }
                    }
                    // Keep every third frame as a downscaled bitmap, replacing the previous one.
                    val tick = auxFrameTick.incrementAndGet()
                    // With this counter, frames at ticks 3, 6, 9 and so on are decoded, with the
                    // long edge capped at 1600, while the frame is still open. A failed decode
                    // leaves the previous bitmap in place.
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
            imageProxy.close()
        }
    }

    onDispose {
        // Removing the analyzer stops frames from reaching a lambda that holds this composition's
        // state.
        imageAnalysis.clearAnalyzer()
    }
}

/**
 * Builds the PreviewView and binds preview, capture and analysis once the provider future
 * resolves. The listener runs on the main executor, where CameraX binding is done.
 */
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
        // COMPATIBLE selects the TextureView implementation. FILL_CENTER fills the view and crops
        // the overflow, so what is on screen is a centered crop of the camera buffer.
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }

    val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> =
        ProcessCameraProvider.getInstance(ctx)

    cameraProviderFuture.addListener(
        {
            val cameraProvider = cameraProviderFuture.get()
            // The display is null until the view is attached, and in that case rotation falls back
            // to ROTATION_0.
            val rotation = previewView.display?.rotation ?: Surface.ROTATION_0

            val previewUseCase = Preview.Builder()
                .setTargetRotation(rotation)
                .build()
                .also { preview -> preview.setSurfaceProvider(previewView.surfaceProvider) }

            // Capture and analysis get the same target rotation as the preview, so their
            // rotationDegrees match what the screen shows.
            captureUseCase.targetRotation = rotation
            imageAnalysis.targetRotation = rotation

            // Unbinding first drops earlier bindings, since use cases already bound cannot be
            // bound again as they stand.
            cameraProvider.unbindAll()
            val camera = cameraProvider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                previewUseCase,
                captureUseCase,
                imageAnalysis,
            )
            setCamera(cameraState, camera)
            // The torch state chosen before binding is applied to the new camera; cameraBound is
            // set only after that.
            camera.cameraControl.enableTorch(isTorchOn(torchOn))
            setCameraBound(cameraBound, true)
        },
        ContextCompat.getMainExecutor(ctx),
    )

    return previewView
}

// Top-level helpers of the scan camera screen: the overlay content inside the
// camera box, the torch toggle and its icon, the capture and classification
// chain, quad stability and centroid math, and the autofocus step that runs
// before a capture.

private const val Coverage = 0.85f

/**
 * Time in seconds after which a capture focus action cancels itself.
 */
private const val CaptureFocusTimeoutSec = 3L

/**
 * Pause after focus completes before capturing one quad or none; FocusSettleMsMulti is the longer
 * pause used when there are two or more quads.
 */
private const val FocusSettleMs = 650L

private const val FocusSettleMsMulti = 950L

/**
 * Metering area size, as a fraction of the surface, used around a single quad's centroid.
 */
private const val FocusMapNormHalf = 0.22f

@Composable
private fun BoxWithConstraintsScope.ScanOverlayContent(
    quads: List<NormalizedQuad>,
    phase: MutableState<ScanCameraPhase>,
    coverage: MutableFloatState,
    progress: MutableFloatState,
    frameScale: MutableFloatState,
) {
    val density = LocalDensity.current
    // Converts the box's constraints to pixels, because the overlay draws in canvas pixels.
    val canvasSize = with(density) {
        IntSize(maxWidth.roundToPx(), maxHeight.roundToPx())
    }

    // Draws nothing while Preparing or with no quads. Coverage compares against 0.85, so 0.9
    // passes true and 0.8 passes false.
    if (quads.isNotEmpty() && phase.value != ScanCameraPhase.Preparing) {
        ScanCameraOverlay(
            phase.value,
            quads,
            coverage.floatValue >= Coverage,
            progress.floatValue,
            canvasSize,
            frameScale.floatValue,
        )
    }
}

private fun Context.openAppSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // The settings action needs a "package" URI naming this app to open its details page.
        data = Uri.fromParts("package", packageName, null)
    }
    startActivity(intent)
}

private fun toggleTorch(torchOn: MutableState<Boolean>) {
    // Only the state flips here; createPreviewView applies this state to the torch when it binds.
    torchOn.value = !torchOn.value
}

@Composable
private fun TorchIcon(
    torchOn: MutableState<Boolean>,
) {
    // Icon and tint both follow the torch state: yellow FlashOn when on, white FlashOff when off.
    Icon(
        if (torchOn.value) Icons.Outlined.FlashOn else Icons.Outlined.FlashOff,
        contentDescription = stringResource(R.string.digit_camera_torch),
        tint = if (torchOn.value) Color.Yellow else Color.White,
    )
}

// Reads the current coverage on demand.
private fun coverageReader(coverage: MutableFloatState): () -> Float = { coverage.floatValue }

/**
 * A plain capture with no focus step: the decoded bitmap is classified on sharedExecutor as one
 * frame. On a capture error or a failed decode, only onProcessing(false) reports the end, because
 * capturePhoto's onComplete is left at its empty default.
 */
internal fun captureAndClassify(
    capture: ImageCapture,
    executor: Executor,
    onProcessing: (Boolean) -> Unit,
    context: Context,
    sharedExecutor: ExecutorService?,
    onCapturedSingle: (Bitmap, Int, String, NormalizedQuad) -> Unit,
    onCapturedAlbumPage: (ScanAlbumPageBatch) -> Unit,
) {
    capturePhoto(
        capture,
        executor,
        onProcessing,
        { bitmap: Bitmap ->
            classifyAndRoute(
                context,
                bitmap,
                1,
                sharedExecutor!!,
                onProcessing,
                onCapturedSingle,
                onCapturedAlbumPage,
            )
        },
    )
}

/**
 * Differing counts or an empty side are never stable. For example, one quad whose corners moved
 * 0.045 on average is unstable (above 0.038), while two quads with that same movement are stable
 * (within 0.052).
 */
internal fun quadsStable(a: List<NormalizedQuad>, b: List<NormalizedQuad>): Boolean {
    if (a.isEmpty() || b.isEmpty() || a.size != b.size) return false
    // Several tracked photos get a looser tolerance than a single one.
    val tol = if (a.size >= 2) 0.052f else 0.038f
    return a.zip(b).all { (p, q) -> meanCornerDistance(p, q) <= tol }
}

/**
 * Averages the four corner-to-corner distances in normalized units; a quad shifted by (0.03, 0.04)
 * at every corner gives 0.05.
 */
internal fun meanCornerDistance(a: NormalizedQuad, b: NormalizedQuad): Float {
    fun d(p: NormalizedQuad.PointN, q: NormalizedQuad.PointN): Float {
        val dx = p.x - q.x
        val dy = p.y - q.y
        return sqrt(dx * dx + dy * dy)
    }
    return (d(a.topLeft, b.topLeft) + d(a.topRight, b.topRight) +
        d(a.bottomRight, b.bottomRight) + d(a.bottomLeft, b.bottomLeft)) / 4f
}

/**
 * A plain average of the four corners; corners with x = 0.2, 0.6, 0.6 and 0.2 give x = 0.4.
 */
private fun quadCentroid(q: NormalizedQuad): NormalizedQuad.PointN =
    NormalizedQuad.PointN(
        x = listOf(q.topLeft.x, q.topRight.x, q.bottomRight.x, q.bottomLeft.x).average().toFloat(),
        y = listOf(q.topLeft.y, q.topRight.y, q.bottomRight.y, q.bottomLeft.y).average().toFloat(),
    )

/**
 * Focuses, waits, then captures. With a null camera, or after a focus failure, it goes straight to
 * capture; cancellation is rethrown so a cancelled coroutine does not capture. The focus listener
 * resumes whatever the focus result was, so only the settle delay follows.
 */
internal suspend fun suspendCaptureWithAf(
    camera: Camera?,
    imageCapture: ImageCapture,
    executor: Executor,
    quadsForFocus: List<NormalizedQuad>,
): Bitmap? {
    if (camera != null) {
        // A failed focus step is only logged; the capture still runs.
        try {
            // A 1x1 factory takes coordinates in 0..1, so normalized quad points pass through
            // unchanged.
            val display = SurfaceOrientedMeteringPointFactory(1f, 1f)
            val quads = ScanMultiPhotoDetector.sortForDisplay(quadsForFocus)
            val action = when {
                // Two or more quads get one area covering them all; one quad gets its centroid;
                // with none, focus falls back to the surface center at the factory's default size.
                quads.size >= 2 -> buildMultiPhotoFocusAction(display, quads)
                quads.isNotEmpty() -> {
                    val c = quadCentroid(quads.first())
                    val pt = display.createPoint(c.x, c.y, FocusMapNormHalf)
                    FocusMeteringAction.Builder(pt, FocusMeteringAction.FLAG_AF)
                        .setAutoCancelDuration(CaptureFocusTimeoutSec, TimeUnit.SECONDS)
                        .build()
                }
                else -> {
                    val pt = display.createPoint(0.5f, 0.5f)
                    FocusMeteringAction.Builder(pt, FocusMeteringAction.FLAG_AF)
                        .setAutoCancelDuration(CaptureFocusTimeoutSec, TimeUnit.SECONDS)
                        .build()
                }
            }
            // The isCompleted check keeps a cancelled continuation from being resumed by a late
            // listener.
            suspendCancellableCoroutine { cont ->
                camera.cameraControl.startFocusAndMetering(action).addListener(
                    {
                        if (!cont.isCompleted) cont.resume(Unit)
                    },
                    executor,
                )
            }
            // Waits 950 ms for several quads and 650 ms otherwise.
            delay(if (quads.size >= 2) FocusSettleMsMulti else FocusSettleMs)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w("ScanPipeline", "capture: AF failed, fallback capture", e)
        }
    }
    return suspendCapturePhoto(imageCapture, executor)
}

/**
 * Centers on the mean of all corners and sizes the area by the larger span, each span at least
 * 0.12, then clamps to 0.25..0.88. For example, spans 0.1 and 0.6 give 0.6, while spans 0.05 and
 * 0.1 give 0.12, which is raised to 0.25.
 */
private fun buildMultiPhotoFocusAction(
    factory: SurfaceOrientedMeteringPointFactory,
    quads: List<NormalizedQuad>,
): FocusMeteringAction {
    val xs = quads.flatMap { listOf(it.topLeft.x, it.topRight.x, it.bottomRight.x, it.bottomLeft.x) }
    val ys = quads.flatMap { listOf(it.topLeft.y, it.topRight.y, it.bottomRight.y, it.bottomLeft.y) }
    val cx = xs.average().toFloat()
    val cy = ys.average().toFloat()
    val size = max(
        (xs.max() - xs.min()).coerceAtLeast(0.12f),
        (ys.max() - ys.min()).coerceAtLeast(0.12f),
    ).coerceIn(0.25f, 0.88f)
    Log.i(
        "ScanPipeline",
        "capture AF multi: center=($cx,$cy) size=$size quads=${quads.size}",
    )
    return FocusMeteringAction.Builder(
        factory.createPoint(cx, cy, size),
        FocusMeteringAction.FLAG_AF,
    )
        .setAutoCancelDuration(CaptureFocusTimeoutSec, TimeUnit.SECONDS)
        .build()
}

/**
 * Wraps capturePhoto as a suspend call: it resumes with the bitmap on success, or with null on a
 * failed decode or capture error. The isCompleted checks skip a resume after cancellation.
 */
internal suspend fun suspendCapturePhoto(
    imageCapture: ImageCapture,
    executor: Executor,
): Bitmap? = suspendCancellableCoroutine { cont ->
    capturePhoto(
        imageCapture = imageCapture,
        executor = executor,
        onProcessing = { _ -> },
        onBitmap = { bitmap ->
            if (!cont.isCompleted) {
                cont.resume(bitmap)
            }
        },
        onComplete = {
            if (!cont.isCompleted) {
                cont.resume(null)
            }
        },
    )
}

private fun classifyAndRoute(
    context: Context,
    bitmap: Bitmap,
    frameCount: Int,
    executor: Executor,
    onProcessing: (Boolean) -> Unit,
    onCapturedSingle: (Bitmap, Int, String, NormalizedQuad) -> Unit,
    onCapturedAlbumPage: (ScanAlbumPageBatch) -> Unit,
    onComplete: (() -> Unit)? = null,
) {
    // Processing is reported before classification starts on the executor; the routing callback
    // then runs on the main thread.
    onProcessing(true)
    executor.execute {
        val routing = ScanPageSplitService.classify(bitmap, frameCount)
        ContextCompat.getMainExecutor(context).execute {
            when (routing) {
                is ScanPageSplitService.Routing.Single ->
                    onCapturedSingle(
                        routing.processed.sourceImage,
                        routing.processed.frameCount,
                        "${routing.processed.sourceImage.width}×${routing.processed.sourceImage.height}",
                        routing.processed.seed,
                    )
                is ScanPageSplitService.Routing.AlbumPage ->
                    onCapturedAlbumPage(routing.batch)
            }
            // Processing is marked as done only after the routing callback returns, and onComplete
            // runs last.
            onProcessing(false)
            onComplete?.invoke()
        }
    }
}

private fun capturePhoto(
    imageCapture: ImageCapture,
    executor: Executor,
    onProcessing: (Boolean) -> Unit,
    onBitmap: (Bitmap) -> Unit,
    onComplete: () -> Unit = {},
) {
    onProcessing(true)
    // Each capture ends in exactly one of onBitmap or onComplete, and onProcessing(false) always
    // comes first.
    imageCapture.takePicture(
        executor,
        object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = decodeImageProxy(image)
                // The image is closed right after decoding, before any callback runs;
                // decodeImageProxy copies the plane bytes into its own arrays first.
                image.close()
                onProcessing(false)
                if (bitmap != null) {
                    Log.i("ScanPipeline", "capture decode: ${bitmap.width}x${bitmap.height}")
                    onBitmap(bitmap)
                } else {
                    onComplete()
                }
            }

            override fun onError(exception: ImageCaptureException) {
                onProcessing(false)
                onComplete()
            }
        },
    )
}

internal fun imageProxyToBitmap(image: ImageProxy, maxLongEdge: Int? = null): Bitmap? {
    val bitmap = decodeImageProxy(image) ?: return null
    return if (maxLongEdge != null) ScanImageProcessor.scaleToMaxLongEdge(bitmap, maxLongEdge) else bitmap
}

private fun decodeImageProxy(image: ImageProxy): Bitmap? {
    return when {
        // The JPEG path decodes the single plane at full size, with no subsampling or density
        // scaling, then rotates by rotationDegrees.
        image.format == ImageFormat.JPEG -> {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inSampleSize = 1
                inScaled = false
            }.let { options ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            }?.let { decoded -> rotateBitmap(decoded, image.imageInfo.rotationDegrees) }
        }
        // Three or more planes are treated as YUV: they are packed as NV21, compressed to JPEG at
        // quality 98, decoded, then rotated. Any other format yields null.
        image.planes.size >= 3 -> {
            val yBuffer = image.planes[0].buffer
            val uBuffer = image.planes[1].buffer
            val vBuffer = image.planes[2].buffer
            val ySize = yBuffer.remaining()
            val uSize = uBuffer.remaining()
            val vSize = vBuffer.remaining()
            // NV21 layout: Y plane followed by V before U.
            val nv21 = ByteArray(ySize + uSize + vSize)
            yBuffer.get(nv21, 0, ySize)
            vBuffer.get(nv21, ySize, vSize)
            uBuffer.get(nv21, ySize + vSize, uSize)
            // Passing null strides makes YuvImage compute them from the width.
            val yuv = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
            val out = ByteArrayOutputStream()
            yuv.compressToJpeg(Rect(0, 0, image.width, image.height), 98, out)
            BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())?.let { decoded ->
                rotateBitmap(decoded, image.imageInfo.rotationDegrees)
            }
        }
        else -> null
    }
}

/**
 * Returns the input itself at 0 degrees; otherwise it returns a new filtered bitmap, so 90 degrees
 * on 4000x3000 gives 3000x4000. The source bitmap is not recycled here.
 */
private fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
    if (degrees == 0) return bitmap
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
