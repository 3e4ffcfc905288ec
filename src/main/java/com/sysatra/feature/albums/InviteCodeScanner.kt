/*
 * Shows a full-screen camera view that reads a QR code and reports its text. The permission state
 * decides whether the preview is drawn. Once permission is granted, CameraX binds a preview and an
 * image analyser to the lifecycle. Frames are decoded with ZXing on one worker thread, and an
 * atomic flag lets only the first result reach the main thread. On disposal the camera is unbound
 * and the worker is shut down.
 */
package com.sysatra.feature.albums

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sysatra.core.common.InviteLinkParser
import com.sysatra.feature.socialpublish.ui.socialFullScreenDialogProperties
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Camera scanner for an invite QR code. Asks for the camera permission first; the first code read
 * is handed on as an invite input (a link is reduced to its code) and scanning stops.
 */
@Composable
fun InviteCodeScannerContent(
    context: Context,
    onClose: () -> Unit,
    onCodeScanned: (String) -> Unit,
) {
    // When the parser returns null, the trimmed raw text is passed on instead, so a bare code
    // still works.
    InviteCodeCameraScanner(
        context = context,
        onClose = onClose,
        onRawValue = { raw -> onCodeScanned(InviteLinkParser.inviteInput(raw) ?: raw.trim()) },
    )
}

/** The scanner in its own full-screen dialog; [onResult] gets the raw text of the code read. */
@Composable
fun InviteCodeScannerSheet(
    onResult: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss, properties = socialFullScreenDialogProperties()) {
        // Unlike InviteCodeScannerContent, no invite parsing happens here; the caller gets the
        // text exactly as it was decoded.
        InviteCodeCameraScanner(
            context = androidx.compose.ui.platform.LocalContext.current,
            onClose = onDismiss,
            onRawValue = onResult,
        )
    }
}

@Composable
private fun InviteCodeCameraScanner(
    context: Context,
    onClose: () -> Unit,
    onRawValue: (String) -> Unit,
) {
    // Starts from the current permission, so a user who has already granted it sees the preview at
    // once with no prompt.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Set only when the prompt is refused; it switches the hint to the camera-needed message.
    var denied by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
        denied = !ok
    }
    // Keyed on Unit, so the prompt is launched at most once per entry into composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        if (!granted) launcher.launch(Manifest.permission.CAMERA)
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Without permission the box stays black, and only the hint and the cancel button show.
        if (granted) {
            QrCameraPreview(onRawValue = onRawValue)
        }
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(if (denied) InviteJoinCopy.scanNeedCameraRes() else InviteJoinCopy.scanHintRes()),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onClose) {
                Text(stringResource(InviteJoinCopy.cancelRes()), color = Color.White)
            }
        }
    }
}

/** Back camera preview whose frames are searched for a QR code; the first hit is reported once. */
@Composable
private fun QrCameraPreview(onRawValue: (String) -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The single analysis thread is remembered so it survives recomposition; onDispose shuts it
    // down.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Shared between the analyser thread and composition; compareAndSet lets only the first
    // decoded text through, even when several frames decode.
    val delivered = remember { AtomicBoolean(false) }
    // Holds the unbind action once the camera is bound; getAndSet(null) in onDispose runs it at
    // most once.
    val unbind = remember { AtomicReference<(() -> Unit)?>(null) }
    DisposableEffect(Unit) {
        onDispose {
            unbind.getAndSet(null)?.invoke()
            executor.shutdown()
        }
    }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            val previewView = PreviewView(ctx)
            val providerFuture = ProcessCameraProvider.getInstance(ctx)
            providerFuture.addListener(
                {
                    // The provider future can complete after the composable has left; the
                    // shut-down executor marks that case, and binding is skipped.
                    if (executor.isShutdown) return@addListener
                    val provider = providerFuture.get()
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                    // KEEP_ONLY_LATEST drops frames that arrive while one is still being decoded,
                    // so slow decoding never builds a queue.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    analysis.setAnalyzer(executor) { image ->
                        val text = decodeQr(image)
                        // Each frame must be closed or CameraX stops delivering new ones; decodeQr
                        // has already copied the bytes.
                        image.close()
                        if (text != null && delivered.compareAndSet(false, true)) {
                            // The analyser runs on the worker thread, so the callback is posted to
                            // the main executor.
                            ContextCompat.getMainExecutor(ctx).execute { onRawValue(text) }
                        }
                    }
                    // If binding throws, the failure is swallowed and the preview stays blank.
                    runCatching {
                        // Clears any earlier use cases before this preview and analyser are bound
                        // to the back camera.
                        provider.unbindAll()
                        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                        unbind.set {
                            analysis.clearAnalyzer()
                            provider.unbind(preview, analysis)
                        }
                    }
                },
                ContextCompat.getMainExecutor(ctx),
            )
            previewView
        },
    )
}

/** The text of a QR code in the frame's luminance plane, or null. */
private fun decodeQr(image: ImageProxy): String? {
    val plane = image.planes.firstOrNull() ?: return null
    val buffer = plane.buffer
    // Copies the whole first plane; with rowStride as the data width, padding bytes at row ends
    // fall outside the image.width crop.
    val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
    // ZXing throws on frames that hold no readable code; runCatching turns that into null, so the
    // analyser simply waits for the next frame.
    return runCatching {
        val source = PlanarYUVLuminanceSource(
            bytes,
            plane.rowStride,
            image.height,
            0,
            0,
            image.width,
            image.height,
            false,
        )
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }.getOrNull()
}
