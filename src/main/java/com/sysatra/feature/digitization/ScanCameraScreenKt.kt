/*
 * Runs a full-screen scan camera. It binds a CameraX back-camera preview, a quality-first
 * ImageCapture and a keep-latest ImageAnalysis, and asks for camera permission when it is missing.
 * Scan state is held twice: Compose state drives the overlay and status text, and atomics and
 * AtomicReferences are read from the single analyzer thread. Effects copy phase and auto-lock into
 * those refs. Once the camera is bound, a 3-second countdown (skipped on retakes) moves the phase
 * from Preparing to Searching. A nonzero captureSessionState starts runScanCapture, and a manual
 * shutter shown after 5 seconds of Searching calls captureAndClassify directly.
 */
package com.sysatra.feature.digitization

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * File-level rather than remembered, so it outlives any single composition. The capture effect
 * clears it to null each time a capture session starts.
 */
private val latestAuxFrame = AtomicReference<Bitmap?>(null)

/**
 * Reset to 0 together with latestAuxFrame when a capture session starts.
 */
private val auxFrameTick = AtomicInteger(0)

/**
 * Upper bound, as a fraction of the normalized frame, for the "photo looks small" hints. For
 * example, a largest quad area of 0.15 with two quads selects digit_camera_small_multi. An area of
 * 0.25 falls through to the hold-to-lock hint.
 */
private const val LOW_OCCUPANCY_AREA_RATIO = 0.20f

private const val FOV_ASPECT_MISMATCH_TOLERANCE = 0.06f

private const val AUX_FRAME_MAX_LONG = 1600

private const val AUX_FRAME_INTERVAL = 3

/**
 * cameraResetGeneration 0 is a first open: it gets the countdown and no state reset. Any value
 * above 0 resets the scan state and goes straight to Searching once the camera is ready. Results
 * leave only through onCapturedSingle or onCapturedAlbumPage, and onProcessing is passed on to the
 * capture paths.
 */
@Composable
fun ScanCameraScreen(cameraResetGeneration: Int = 0, onCancel: () -> Unit, onCapturedSingle: (Bitmap, Int, String, NormalizedQuad) -> Unit, onCapturedAlbumPage: (ScanAlbumPageBatch) -> Unit, onProcessing: (Boolean) -> Unit) {
    val context = LocalContext.current
    val resources = context.getResources()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Checked once on first composition. After that it changes only through the permission
    // launcher result or the ON_RESUME recheck below.
    val cameraEnabledState = remember { mutableStateOf(ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val cameraEnabled = cameraEnabledState.value
    // One tracker per composition, shared by the analyzer and runScanCapture. The retake effect
    // resets it.
    val scanSession = remember { ScanCameraLockTracker() }
    // The three AtomicBooleans are shared across the analyzer thread and the capture coroutine.
    // lockTransitionPending is forced false whenever the phase leaves Searching.
    val lockTransitionPending = remember { AtomicBoolean(false) }
    val anchorCapturePending = remember { AtomicBoolean(false) }
    val shutterFreeze = remember { AtomicBoolean(false) }
    val torchOnState = remember { mutableStateOf(false) }
    val torchOn = torchOnState.value
    val phaseState = remember { mutableStateOf<ScanCameraPhase>(ScanCameraPhase.Preparing) }
    val phase = phaseState.value
    // Thread-safe mirror of phaseState for the analyzer thread. It is updated only by the
    // LaunchedEffect keyed on phase, so it trails the Compose state by one effect run.
    val phaseRef = remember { AtomicReference(ScanCameraPhase.Preparing) }
    val autoLockEnabledState = remember { mutableStateOf(false) }
    val autoLockEnabled = autoLockEnabledState.value
    // Mirror of autoLockEnabledState for the analyzer thread. It stays false until the countdown
    // or a retake turns auto-lock on.
    val autoLockRef = remember { AtomicReference(false) }
    val quadsState = remember { mutableStateOf<List<NormalizedQuad>>(emptyList()) }
    val quads = quadsState.value
    val lockedQuadsState = remember { mutableStateOf<List<NormalizedQuad>>(emptyList()) }
    val lockedQuads = lockedQuadsState.value
    // Most recent quads in a form the analyzer can read off the main thread. The retake effect
    // empties it.
    val lastQuadsRef = remember { AtomicReference<List<NormalizedQuad>>(emptyList()) }
    val prepareSecondsLeftState = remember { mutableStateOf<Int?>(null) }
    val prepareSecondsLeft = prepareSecondsLeftState.value
    val shutterFrozenState = remember { mutableStateOf(false) }
    val shutterFrozen = shutterFrozenState.value
    val lockProgressState = remember { mutableFloatStateOf(0f) }
    val lockProgress = lockProgressState.floatValue
    val statusMainState = remember { mutableStateOf(resources.getString(R.string.digit_camera_starting)) }
    val statusMain = statusMainState.value
    val statusHintState = remember { mutableStateOf(resources.getString(R.string.digit_camera_guide_default)) }
    val statusHint = statusHintState.value
    val showManualShutterState = remember { mutableStateOf(false) }
    val showManualShutter = showManualShutterState.value
    val flickerAutoDetectOnState = remember { mutableStateOf(false) }
    val sweepState = remember { mutableFloatStateOf(0f) }
    // Holds null until the CameraX listener below finishes binding. The torch and capture effects
    // are keyed on it, so they rerun once a camera exists.
    val boundCameraRef = remember { mutableStateOf<Camera?>(null) }
    val boundCamera = boundCameraRef.value
    val cameraReadyState = remember { mutableStateOf(false) }
    val cameraReady = cameraReadyState.value
    // Zero means no capture is running, and the capture effect returns at once for it. Any other
    // value that differs from the last one relaunches that effect.
    val captureSessionState = remember { mutableIntStateOf(0) }
    val captureSession = captureSessionState.intValue
    val scope = rememberCoroutineScope()

    // Reads phaseState.value rather than the captured phase so the ref gets the newest value.
    // Clearing lockTransitionPending outside Searching keeps a pending lock from carrying into
    // another phase.
    LaunchedEffect(phase) {
        phaseRef.set(phaseState.value)
        if (phaseState.value != ScanCameraPhase.Searching) {
            lockTransitionPending.set(false)
        }
    }
    LaunchedEffect(autoLockEnabled) { autoLockRef.set(autoLockEnabledState.value) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> cameraEnabledState.value = granted }

    // Keyed on cameraEnabled, so the system request fires on first composition when permission is
    // missing. It fires again whenever a resume recheck flips the flag back to false.
    DisposableEffect(cameraEnabled) {
        if (!cameraEnabledState.value) {
            permissionLauncher.launch(android.Manifest.permission.CAMERA)
        }
        onDispose { }
    }

    // The grant state is read again on every resume, so a grant made in system settings is seen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                cameraEnabledState.value = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The resolution filter only logs the sizes CameraX offers and returns them unchanged.
    // Selection then favours the highest resolution over capture rate, and capture mode maximizes
    // quality over latency.
    val imageCapture = remember {
        val resolutionSelector = ResolutionSelector.Builder()
            .setResolutionFilter { supportedSizes, _ ->
                Log.i("ScanPipeline", "cameraX supported=${supportedSizes.joinToString { "${it.width}x${it.height}" }}")
                supportedSizes
            }
            .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
            .build()
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setResolutionSelector(resolutionSelector)
            .build()
    }
    // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so analysis
    // never queues stale frames.
    val imageAnalysis = remember {
        ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
    }
    // A single thread runs frames strictly one after another. The same executor is passed to
    // captureAndClassify as sharedExecutor, so that work shares the thread with analysis.
    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }
    // Main-thread executor for ImageCapture callbacks, recreated only if the context changes.
    val captureExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    // The analyzer is cleared before the executor shuts down, so no new frame is handed to a
    // stopped executor.
    DisposableEffect(imageAnalysis, analyzerExecutor) {
        onDispose {
            imageAnalysis.clearAnalyzer()
            analyzerExecutor.shutdown()
        }
    }
    // Starts at 0.75 until a frame is analyzed. Both the analyzer and the capture receive this
    // state, and the overlay reads it to map normalized quads onto the canvas.
    val bufferAspect = remember { mutableFloatStateOf(0.75f) }
    // Keyed on boundCamera too, so a torch choice made before binding is applied once the camera
    // exists. While the camera is null the safe calls do nothing.
    LaunchedEffect(torchOn, boundCamera) { boundCameraRef.value?.cameraControl?.enableTorch(torchOnState.value) }

    // Chooses which quads to draw. While Capturing with a frozen shutter, locked quads win and
    // live quads are the fallback. While Capturing unfrozen it is the reverse. Done shows locked
    // quads. For example, Capturing unfrozen with no live quads draws lockedQuads.
    val quadsForOverlay = when (phase) {
        ScanCameraPhase.Capturing -> {
            if (shutterFrozen) {
                lockedQuads.ifEmpty { quads }
            } else {
                quads.ifEmpty { lockedQuads }
            }
        }
        ScanCameraPhase.Done -> lockedQuads.ifEmpty { quads }
        else -> quads
    }

    // Does nothing until the camera is bound. The countdown runs 3, 2, 1, 0 at one-second steps,
    // then clears to null, enables auto-lock and enters Searching. The `?: 1` fallback turns a
    // value nulled mid-countdown into 0. A change of cameraResetGeneration cancels a running
    // countdown.
    LaunchedEffect(cameraReady, cameraResetGeneration) {
        if (!cameraReadyState.value) return@LaunchedEffect
        if (cameraResetGeneration > 0) {
            prepareSecondsLeftState.value = null
            autoLockEnabledState.value = true
            phaseState.value = ScanCameraPhase.Searching
            Log.i("ScanPipeline", "camera ready after retake gen=$cameraResetGeneration skip prepare")
            return@LaunchedEffect
        }
        phaseState.value = ScanCameraPhase.Preparing
        prepareSecondsLeftState.value = 3
        repeat(3) {
            delay(1000)
            prepareSecondsLeftState.value = (prepareSecondsLeftState.value ?: 1) - 1
        }
        prepareSecondsLeftState.value = null
        autoLockEnabledState.value = true
        phaseState.value = ScanCameraPhase.Searching
    }

    // Generation 0 is skipped, so a first open keeps its initial state. Setting
    // captureSessionState to 0 makes the capture effect relaunch and return at once, which cancels
    // any running capture.
    LaunchedEffect(cameraResetGeneration) {
        if (cameraResetGeneration <= 0) return@LaunchedEffect
        lockTransitionPending.set(false)
        anchorCapturePending.set(false)
        scanSession.reset()
        lastQuadsRef.set(emptyList())
        quadsState.value = emptyList()
        lockedQuadsState.value = emptyList()
        captureSessionState.intValue = 0
        lockProgressState.floatValue = 0f
        showManualShutterState.value = false
        flickerAutoDetectOnState.value = false
        prepareSecondsLeftState.value = null
        shutterFrozenState.value = false
        shutterFreeze.set(false)
    }

    // Logs once per transition to ready: the effective long-edge limit and the maximum heap in
    // MiB.
    LaunchedEffect(cameraReady) {
        if (cameraReadyState.value) {
            Log.i(
                "ScanPipeline",
                "device maxLong=${ScanMasterSpec.effectiveMaxLongEdge()} heapMb=${Runtime.getRuntime().maxMemory() / (1024 * 1024)}",
            )
        }
    }

    // Updates the guide hint and the main status line from the current scan state.
    LaunchedEffect(phase, quads, lockProgress, prepareSecondsLeft, cameraReady, flickerAutoDetectOnState.value, shutterFrozen) {
        // With no quads the area is 0, below the 0.001 floor, so neither "small" hint is chosen.
        // For example, an area of 0.0005 shows the hold-to-lock hint.
        val largestArea = quadsState.value.maxOfOrNull { it.normalizedArea() } ?: 0f
        statusHintState.value = when (phaseState.value) {
            ScanCameraPhase.Preparing -> {
                if (prepareSecondsLeftState.value != null) {
                    resources.getString(R.string.digit_camera_guide_countdown)
                } else {
                    resources.getString(R.string.digit_camera_guide_default)
                }
            }
            ScanCameraPhase.Searching -> when {
                flickerAutoDetectOnState.value -> resources.getString(R.string.digit_camera_shake)
                // The multi-photo branch must come before the single one, because both share the
                // same area range.
                largestArea in 0.001f..<LOW_OCCUPANCY_AREA_RATIO && quadsState.value.size >= 2 ->
                    resources.getString(R.string.digit_camera_small_multi)
                largestArea in 0.001f..<LOW_OCCUPANCY_AREA_RATIO -> resources.getString(R.string.digit_camera_small_single)
                else -> resources.getString(R.string.digit_camera_hold_lock)
            }
            ScanCameraPhase.Capturing -> {
                if (shutterFrozenState.value) {
                    resources.getString(R.string.digit_camera_hold_shutter)
                } else {
                    resources.getString(R.string.digit_camera_hold_still)
                }
            }
            ScanCameraPhase.Done -> ""
            else -> statusHintState.value
        }
        // Branches are tried in order and the first match wins, so every Preparing case is settled
        // before the quad-count checks.
        statusMainState.value = when {
            phaseState.value == ScanCameraPhase.Preparing && !cameraReadyState.value ->
                resources.getString(R.string.digit_camera_starting)
            phaseState.value == ScanCameraPhase.Preparing && prepareSecondsLeftState.value != null ->
                resources.getString(R.string.digit_camera_aim_countdown, prepareSecondsLeftState.value)
            phaseState.value == ScanCameraPhase.Preparing -> resources.getString(R.string.digit_camera_aiming_photo)
            phaseState.value == ScanCameraPhase.Capturing -> resources.getString(R.string.digit_camera_scanning)
            phaseState.value == ScanCameraPhase.Done -> resources.getString(R.string.digit_camera_scan_done)
            quadsState.value.isEmpty() -> resources.getString(R.string.digit_camera_aiming_photo)
            quadsState.value.size >= 2 -> resources.getString(R.string.digit_camera_seen_count, quadsState.value.size)
            quadsState.value.size == 1 -> resources.getString(R.string.digit_camera_seen_one)
            lockProgressState.floatValue < 1f -> resources.getString(R.string.digit_camera_auto_locking)
            else -> resources.getString(R.string.digit_camera_locked)
        }
    }

    // Handed to runScanCapture, which animates it. Its value is copied into sweepState for the
    // overlay.
    val sweepAnim = remember { Animatable(0f) }

    // Snapshots the camera so the whole capture uses one instance, and clears the file-level aux
    // frame state first. coroutineScope keeps the effect alive until everything runScanCapture
    // launched inside it finishes. Cancelling the effect cancels them too.
    LaunchedEffect(captureSession, boundCamera) {
        if (captureSessionState.intValue == 0) return@LaunchedEffect
        val cameraSnapshot = boundCameraRef.value
        latestAuxFrame.set(null)
        auxFrameTick.set(0)
        coroutineScope {
            runScanCapture(
                lockTransitionPending = lockTransitionPending,
                anchorCapturePending = anchorCapturePending,
                lockTracker = scanSession,
                resources = resources,
                onProcessing = onProcessing,
                onCapturedSingle = onCapturedSingle,
                onCapturedAlbumPage = onCapturedAlbumPage,
                sweepAnim = sweepAnim,
                lockedQuads = lockedQuadsState,
                lastQuadsRef = lastQuadsRef,
                cameraForCapture = cameraSnapshot,
                imageCapture = imageCapture,
                captureCallbackExecutor = captureExecutor,
                shutterFreeze = shutterFreeze,
                shutterFrozen = shutterFrozenState,
                captureSession = captureSessionState,
                phase = phaseState,
                bufferAspect = bufferAspect,
                statusMain = statusMainState,
            )
        }
    }

    // Keyed on the animated value, so it relaunches on every animation frame to copy the latest
    // sweep position.
    LaunchedEffect(sweepAnim.value) { sweepState.floatValue = sweepAnim.value }

    // The manual shutter appears only after 5 seconds in Searching. Leaving Searching cancels the
    // delay and hides it again.
    LaunchedEffect(phase) {
        if (phaseState.value != ScanCameraPhase.Searching) {
            showManualShutterState.value = false
        } else {
            delay(5_000)
            showManualShutterState.value = true
        }
    }

    DisposableEffect(imageAnalysis, analyzerExecutor, context, scope) {
        // The analyzer receives both the atomics and the Compose states, so each frame can read
        // the session state and write the results shown in the UI.
        imageAnalysis.setAnalyzer(analyzerExecutor) { imageProxy ->
            analyzeScanFrame(
                imageProxy = imageProxy,
                context = context,
                phaseRef = phaseRef,
                autoLockRef = autoLockRef,
                lastQuadsRef = lastQuadsRef,
                scanSession = scanSession,
                lockTransitionPending = lockTransitionPending,
                anchorCapturePending = anchorCapturePending,
                shutterFreeze = shutterFreeze,
                scope = scope,
                bufferAspectState = bufferAspect,
                quadsState = quadsState,
                flickerAutoDetectOnState = flickerAutoDetectOnState,
                lockProgressState = lockProgressState,
                lockedQuadsState = lockedQuadsState,
                phaseState = phaseState,
                captureSessionState = captureSessionState,
            )
        }
        // Only the analyzer is cleared here. The executor is shut down by the earlier effect.
        onDispose { imageAnalysis.clearAnalyzer() }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (cameraEnabled) {
            // The factory runs once per AndroidView. The provider listener runs on the main
            // thread, and unbindAll releases earlier use cases before the three are bound together
            // to the lifecycle.
            AndroidView(
                factory = { ctx ->
                    val previewView = PreviewView(ctx).apply {
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                    }
                    val providerFuture = ProcessCameraProvider.getInstance(ctx)
                    providerFuture.addListener({
                        val provider = providerFuture.get()
                        val preview = Preview.Builder().build()
                        preview.setSurfaceProvider(previewView.surfaceProvider)
                        provider.unbindAll()
                        val camera = provider.bindToLifecycle(
                            lifecycleOwner,
                            CameraSelector.DEFAULT_BACK_CAMERA,
                            preview,
                            imageCapture,
                            imageAnalysis,
                        )
                        // Applies the current torch choice at bind time. cameraReadyState then
                        // starts the countdown and logging effects.
                        camera.cameraControl.enableTorch(torchOnState.value)
                        boundCameraRef.value = camera
                        cameraReadyState.value = true
                    }, ContextCompat.getMainExecutor(ctx))
                    previewView
                },
                modifier = Modifier.fillMaxSize(),
            )
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                QuadOverlay(
                    quads = quadsForOverlay,
                    phase = phaseState.value,
                    lockProgress = lockProgressState.floatValue,
                    bufferAspect = bufferAspect.floatValue,
                    sweep = sweepState.floatValue,
                    canvasWidth = maxWidth,
                    canvasHeight = maxHeight,
                )
            }
        } else {
            // Shown while permission is denied. The settings button opens this app's details page.
            // The ON_RESUME recheck picks up a grant made there and swaps in the camera.
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(stringResource(R.string.digit_camera_need_permission), color = Color.White, fontSize = 16.sp)
                Text(
                    stringResource(R.string.digit_camera_permission_body),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(24.dp),
                )
                TextButton(onClick = onCancel) { Text(stringResource(R.string.common_cancel)) }
                SysaTraPrimaryButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            )
                        )
                    },
                    modifier = Modifier.padding(top = 12.dp),
                ) {
                    Text(stringResource(R.string.digit_camera_grant_permission))
                }
            }
        }

        // Top bar with cancel, title and a torch toggle. The torch effect pushes the toggle to the
        // bound camera.
        Column(modifier = Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .statusBarsPadding()
            .background(Color.Black.copy(alpha = 0.35f))) {
            Box(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp)) {
                TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.CenterStart)) {
                    Text(stringResource(R.string.common_cancel), color = Color.White, fontSize = 15.sp)
                }
                Text(
                    stringResource(R.string.digit_camera_scan_old_photo),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center),
                )
                IconButton(
                    onClick = { torchOnState.value = !torchOnState.value },
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    Icon(
                        if (torchOnState.value) Icons.Filled.FlashOn else Icons.Filled.FlashOff,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .background(Color.Black.copy(alpha = 0.42f))
                .padding(horizontal = 20.dp, vertical = 14.dp)
                .padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner shows only while the camera has not finished binding.
            if (phase == ScanCameraPhase.Preparing && !cameraReady) {
                CircularProgressIndicator(color = SysaTraColors.success, strokeWidth = 2.dp)
            }
            Text(
                statusMain,
                color = if (phase == ScanCameraPhase.Done) SysaTraColors.success else Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Lock progress is shown only while Searching with at least one detected quad.
            if (phase == ScanCameraPhase.Searching && quads.isNotEmpty()) {
                LinearProgressIndicator(
                    progress = { lockProgressState.floatValue },
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .width(160.dp),
                    color = SysaTraColors.success,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
            }
            // The manual shutter calls captureAndClassify directly. It does not go through
            // captureSessionState, so the capture effect above is not involved.
            if (showManualShutter && phase == ScanCameraPhase.Searching) {
                // analyzerExecutor is passed as sharedExecutor, so that work runs on the analysis
                // thread.
                Surface(
                    onClick = {
                        captureAndClassify(
                            capture = imageCapture,
                            executor = captureExecutor,
                            onProcessing = onProcessing,
                            context = context,
                            sharedExecutor = analyzerExecutor,
                            onCapturedSingle = onCapturedSingle,
                            onCapturedAlbumPage = onCapturedAlbumPage,
                        )
                    },
                    shape = RoundedCornerShape(24.dp),
                    color = Color.White.copy(alpha = 0.18f),
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .border(1.5.dp, Color.White.copy(alpha = 0.7f), RoundedCornerShape(24.dp)),
                ) {
                    Icon(
                        Icons.Default.PhotoCamera,
                        contentDescription = stringResource(R.string.digit_camera_manual_capture),
                        tint = Color.White,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            // Uses more top padding when the manual shutter is visible above it, under the same
            // condition that shows the shutter.
            Text(
                statusHint,
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = if (showManualShutter && phase == ScanCameraPhase.Searching) 8.dp else 4.dp),
            )
        }
    }
}
