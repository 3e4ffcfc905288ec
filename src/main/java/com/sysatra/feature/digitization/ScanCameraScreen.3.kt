package com.sysatra.feature.digitization

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine

private fun buildMultiPhotoFocusAction(
    factory: SurfaceOrientedMeteringPointFactory,
    quads: List<NormalizedQuad>,
): FocusMeteringAction {
    // Quads must be non-empty, because max() and min() on an empty list throw
    // NoSuchElementException.
    val xs = quads.flatMap { listOf(it.topLeft.x, it.topRight.x, it.bottomRight.x, it.bottomLeft.x) }
    val ys = quads.flatMap { listOf(it.topLeft.y, it.topRight.y, it.bottomRight.y, it.bottomLeft.y) }
    // The center is the mean of all corners, so every quad adds four points of equal weight.
    val cx = xs.average().toFloat()
    val cy = ys.average().toFloat()
    // Each axis span is floored at 0.12, then the larger span is clamped to 0.25..0.88. For
    // example, x 0.2..0.6 and y 0.30..0.35 give max(0.4, 0.12) = 0.4, and two tiny spans of 0.05
    // give 0.12, which is raised to 0.25.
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
        .setAutoCancelDuration(3L, TimeUnit.SECONDS)
        .build()
}

private suspend fun suspendCapturePhoto(
    imageCapture: ImageCapture,
    executor: Executor,
): Bitmap? = suspendCancellableCoroutine { cont ->
    capturePhoto(
        imageCapture = imageCapture,
        executor = executor,
        onProcessing = { _ -> },
        onBitmap = { bitmap ->
            if (!cont.isCompleted) {
                // A continuation may resume only once, and a cancelled one already counts as
                // completed, so late callbacks are dropped here.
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
    onProcessing(true)
    // Classification runs on the executor, and the results and the flag reset are posted to the
    // main thread.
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
            // The flag is cleared only after the routing callback has run.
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
    // Both the success and the error paths clear this flag.
    onProcessing(true)
    imageCapture.takePicture(
        executor,
        object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = decodeImageProxy(image)
                // The bytes are copied out of the planes before closing, and the proxy must be
                // closed to free its buffer for later captures.
                image.close()
                onProcessing(false)
                if (bitmap != null) {
                    Log.i("ScanPipeline", "capture decode: ${bitmap.width}x${bitmap.height}")
                    onBitmap(bitmap)
                } else {
                    // A decode failure goes through onComplete, so a suspended caller receives
                    // null instead of hanging.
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

private fun imageProxyToBitmap(image: ImageProxy, maxLongEdge: Int? = null): Bitmap? {
    val bitmap = decodeImageProxy(image) ?: return null
    return if (maxLongEdge != null) ScanImageProcessor.scaleToMaxLongEdge(bitmap, maxLongEdge) else bitmap
}

private fun decodeImageProxy(image: ImageProxy): Bitmap? {
    return when {
        image.format == ImageFormat.JPEG -> {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                // Decodes at full resolution with no density scaling.
                inSampleSize = 1
                inScaled = false
            }.let { options ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            }?.let { decoded -> rotateBitmap(decoded, image.imageInfo.rotationDegrees) }
        }
        // A non-JPEG format with fewer than three planes yields null.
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

private fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
    if (degrees == 0) return bitmap
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    // A 90 or 270 degree turn swaps width and height, and filtering smooths the resampled pixels.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
