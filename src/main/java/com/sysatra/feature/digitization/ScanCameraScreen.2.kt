package com.sysatra.feature.digitization

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FlashOff
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

// Top-level helpers of the scan camera screen: the overlay content inside the
// camera box, the torch toggle and its icon, the capture and classification
// chain, quad stability and centroid math, and the autofocus step that runs
// before a capture.

private const val Coverage = 0.85f
private const val CaptureFocusTimeoutSec = 3L
private const val FocusSettleMs = 650L
private const val FocusSettleMsMulti = 950L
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
    val canvasSize = with(density) {
        IntSize(maxWidth.roundToPx(), maxHeight.roundToPx())
    }

    // No overlay is drawn while Preparing or when there are no quads. Coverage of 0.85 or more is
    // passed as true.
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
        // A package URI opens this app's own details page.
        data = Uri.fromParts("package", packageName, null)
    }
    startActivity(intent)
}

private fun toggleTorch(torchOn: MutableState<Boolean>) {
    torchOn.value = !torchOn.value
}

@Composable
private fun TorchIcon(
    torchOn: MutableState<Boolean>,
) {
    Icon(
        if (torchOn.value) Icons.Outlined.FlashOn else Icons.Outlined.FlashOff,
        contentDescription = stringResource(R.string.digit_camera_torch),
        tint = if (torchOn.value) Color.Yellow else Color.White,
    )
}

// Reads the current coverage on demand.
private fun coverageReader(coverage: MutableFloatState): () -> Float = { coverage.floatValue }

private fun captureAndClassify(
    capture: ImageCapture,
    executor: Executor,
    onError: (Throwable) -> Unit,
    context: Context,
    sharedExecutor: ExecutorService?,
    onRoute: (thumbUri: String, bitmapRef: Bitmap, index: Int, routedPhotosCount: Int) -> Unit,
    onResult: (String) -> Unit,
) {
    capturePhoto(
        capture,
        executor,
        onError,
        { bitmap: Bitmap ->
            classifyAndRoute(
                context,
                bitmap,
                1,
                sharedExecutor!!,
                onError,
                onRoute,
                onResult,
            )
        },
    )
}

private fun quadsStable(a: List<NormalizedQuad>, b: List<NormalizedQuad>): Boolean {
    // Quads are paired by index, so both lists must hold the same photos in the same order. Empty
    // or differently sized lists never count as stable.
    if (a.isEmpty() || b.isEmpty() || a.size != b.size) return false
    // Several tracked photos get a looser tolerance than a single one.
    val tol = if (a.size >= 2) 0.052f else 0.038f
    // Example: if every corner of a single photo moved 0.03, the mean is 0.03, which is within
    // 0.038 and counts as stable.
    return a.zip(b).all { (p, q) -> meanCornerDistance(p, q) <= tol }
}

private fun meanCornerDistance(a: NormalizedQuad, b: NormalizedQuad): Float {
    fun d(p: NormalizedQuad.PointN, q: NormalizedQuad.PointN): Float {
        val dx = p.x - q.x
        val dy = p.y - q.y
        return sqrt(dx * dx + dy * dy)
    }
    return (d(a.topLeft, b.topLeft) + d(a.topRight, b.topRight) +
        d(a.bottomRight, b.bottomRight) + d(a.bottomLeft, b.bottomLeft)) / 4f
}

/**
 * The plain average of the four corners. For corner x values 0.2, 0.6, 0.6 and 0.2 the result is
 * 0.4.
 */
private fun quadCentroid(q: NormalizedQuad): NormalizedQuad.PointN =
    NormalizedQuad.PointN(
        x = listOf(q.topLeft.x, q.topRight.x, q.bottomRight.x, q.bottomLeft.x).average().toFloat(),
        y = listOf(q.topLeft.y, q.topRight.y, q.bottomRight.y, q.bottomLeft.y).average().toFloat(),
    )

private suspend fun suspendCaptureWithAf(
    camera: Camera?,
    imageCapture: ImageCapture,
    executor: Executor,
    quadsForFocus: List<NormalizedQuad>,
): Bitmap {
    if (camera != null) {
        // A failed focus step is only logged; the capture still runs.
        try {
            // A 1×1 factory takes points in normalized 0..1 coordinates, the same space as
            // NormalizedQuad.
            val display = SurfaceOrientedMeteringPointFactory(1f, 1f)
            val quads = ScanMultiPhotoDetector.sortForDisplay(quadsForFocus)
            val action = when {
                quads.size >= 2 -> buildMultiPhotoFocusAction(display, quads)
                quads.isNotEmpty() -> {
                    val c = quadCentroid(quads.first())
                    // The metering region is sized 0.22 of the frame and centered on the photo's
                    // centroid.
                    val pt = display.createPoint(c.x, c.y, FocusMapNormHalf)
                    FocusMeteringAction.Builder(pt, FocusMeteringAction.FLAG_AF)
                        .setAutoCancelDuration(CaptureFocusTimeoutSec, TimeUnit.SECONDS)
                        .build()
                }
                else -> {
                    // With no quads, focus falls back to the frame center with the default region
                    // size.
                    val pt = display.createPoint(0.5f, 0.5f)
                    FocusMeteringAction.Builder(pt, FocusMeteringAction.FLAG_AF)
                        .setAutoCancelDuration(CaptureFocusTimeoutSec, TimeUnit.SECONDS)
                        .build()
                }
            }
            // Suspends until the focus request finishes, whether it succeeds or fails. The
            // isCompleted check keeps a late listener from resuming a coroutine that is already
            // completed or cancelled.
            suspendCancellableCoroutine { cont ->
                camera.cameraControl.startFocusAndMetering(action).addListener(
                    {
                        if (!cont.isCompleted) cont.resume(Unit)
                    },
                    executor,
                )
            }
            // Gives the lens time to settle after the focus result before the capture. Several
            // photos wait 950 ms, a single photo or the frame center 650 ms.
            delay(if (quads.size >= 2) FocusSettleMsMulti else FocusSettleMs)
        } catch (e: Throwable) {
            Log.w("ScanPipeline", "capture: AF failed, fallback capture", e)
        }
    }
    // Reached with a null camera, after focus, or after a logged focus failure.
    return suspendCapturePhoto(imageCapture, executor)
}
