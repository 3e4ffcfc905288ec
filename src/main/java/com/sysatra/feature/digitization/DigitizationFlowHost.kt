/*
 * Runs the paper-photo scan flow as a nested NavHost whose routes all share one
 * DigitizationFlowViewModel, which holds the session: input source, captures, album batch,
 * artifacts and the processing flag. Entry reads the launch's input source and replaces itself
 * with Camera or LibraryImport. Captures and imports lead to CropEditor or AlbumPageReview, then
 * to Save or BatchSave and optionally the Workbench. Each step calls the ViewModel before it
 * navigates, so state and back stack move together, while retake and stale-session recovery pop
 * back to the input route. Library imports go through runImportPipeline, which decodes off the
 * main thread with decodeImportedImage and classifies the image before navigating.
 */
package com.sysatra.feature.digitization

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The paper-photo scan flow, started from [launch]: camera scan or library import, crop, album
 * page split, save and AI restoration, on the nested [DigitizationRoutes]. [onDismiss] leaves the
 * flow; the session's bitmaps are released first.
 */
@Composable
fun DigitizationFlowHost(
    launch: DigitizationFlowLaunch,
    onDismiss: () -> Unit,
    viewModel: DigitizationFlowViewModel = hiltViewModel(key = DigitizationFlowViewModel.SCOPE_KEY),
) {
    // A controller local to this host, so the flow's back stack is separate from the caller's
    // navigation.
    val navController = rememberNavController()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True once an import has reached the crop editor or the album page review.
    val hasCropSession = remember { mutableStateOf(false) }
    // Cancel and back on the input screens and Done on the save and workbench screens all run
    // through here.
    val dismissFlow: () -> Unit = {
        viewModel.endSession()
        onDismiss()
    }
    // Taken from the ViewModel's input source rather than from launch, so retake and stale-session
    // recovery pop to whichever input the session is actually using.
    val inputRoute = if (state.inputSource == ScanInputSource.PhotoLibrary) {
        DigitizationRoutes.LibraryImport
    } else {
        DigitizationRoutes.Camera
    }
    // Retake: drop the editor state and go back to the camera or the photo picker.
    val retake: () -> Unit = {
        if (state.inputSource == ScanInputSource.PhotoLibrary) viewModel.popToLibraryImport() else viewModel.popToCamera()
        navController.popBackStack(inputRoute, inclusive = false)
    }
    // Back in the app with bitmaps freed meanwhile: the stale session is dropped and the flow
    // returns to its input.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on inputRoute so the observer is re-registered with the current route; popping with
    // inclusive = false leaves that input screen on top.
    DisposableEffect(lifecycleOwner, inputRoute) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && viewModel.recoverFromStaleSession()) {
                navController.popBackStack(inputRoute, inclusive = false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    LockDigitizationOrientationWhileActive()

    Box(modifier = Modifier.fillMaxSize()) {
        // Entry draws nothing. It only records the launch's input source and replaces itself,
        // leaving an input screen as the root of the flow's back stack.
        NavHost(navController = navController, startDestination = DigitizationRoutes.Entry) {
            composable(DigitizationRoutes.Entry) {
                LaunchedEffect(launch) {
                    viewModel.setInputSource(launch.inputSource)
                    val next = if (launch.inputSource == ScanInputSource.Camera) {
                        DigitizationRoutes.Camera
                    } else {
                        DigitizationRoutes.LibraryImport
                    }
                    navController.navigate(next) { popUpTo(DigitizationRoutes.Entry) { inclusive = true } }
                }
            }
            composable(DigitizationRoutes.Camera) {
                // A capture still being processed keeps the flow open.
                BackHandler { if (!viewModel.hasActiveSession()) dismissFlow() }
                // Each capture callback stores the result in the ViewModel before navigating, so
                // the destination finds the session already filled. onProcessing feeds the same
                // flag that draws the overlay below.
                ScanCameraScreen(
                    cameraResetGeneration = state.cameraResetGeneration,
                    onCancel = dismissFlow,
                    onCapturedSingle = { bitmap, frameCount, pixelSize, seed ->
                        viewModel.routeSingle(bitmap, frameCount, pixelSize, seed)
                        navController.navigate(DigitizationRoutes.CropEditor)
                    },
                    onCapturedAlbumPage = { batch ->
                        viewModel.routeAlbumPage(batch)
                        navController.navigate(DigitizationRoutes.AlbumPageReview)
                    },
                    onProcessing = viewModel::setProcessing,
                )
            }
            composable(DigitizationRoutes.LibraryImport) {
                // Unlike the camera route, back here dismisses without checking for an active
                // session.
                BackHandler(onBack = dismissFlow)
                LibraryImportRoute(
                    launchUri = launch.importUri,
                    pickerGeneration = state.libraryPickerRequestGeneration,
                    onPicked = { uri ->
                        // Navigation and the flow state are touched on the main thread.
                        scope.launch(Dispatchers.Main) {
                            // The scope comes from rememberCoroutineScope, so an import still
                            // running is cancelled when the host leaves composition;
                            // hasCropSession and dismissFlow are passed along with it.
                            importPickedUri(context, uri, viewModel, navController, hasCropSession, dismissFlow)
                        }
                    },
                    onCancelled = dismissFlow,
                )
            }
            composable(DigitizationRoutes.CropEditor) {
                // Back here is the same as the Retake button.
                BackHandler(onBack = retake)
                ScanCropEditorScreen(
                    flowState = state,
                    onRetake = retake,
                    onConfirm = { artifact ->
                        viewModel.setArtifact(artifact)
                        navController.navigate(DigitizationRoutes.Save)
                    },
                )
            }
            composable(DigitizationRoutes.AlbumPageReview) {
                BackHandler(onBack = retake)
                val batch = state.albumPageBatch
                // With no batch in the state the route draws nothing, though its back handler
                // still retakes.
                if (batch != null) {
                    // Confirming commits the chosen candidates, starts the batch crop and only
                    // then navigates; treating the page as single sends it to the single crop
                    // editor instead.
                    ScanAlbumPageReviewScreen(
                        batch = batch,
                        retakeButtonTitle = stringResource(state.retakeButtonTitleRes),
                        onBatchChange = viewModel::updateAlbumBatch,
                        onConfirmBatch = { candidates ->
                            viewModel.confirmAlbumBatch(candidates)
                            viewModel.startBatchCrop()
                            navController.navigate(DigitizationRoutes.BatchCrop)
                        },
                        onTreatAsSingle = {
                            viewModel.treatAsSingleFromAlbumPage()
                            navController.navigate(DigitizationRoutes.CropEditor)
                        },
                        onRetake = retake,
                    )
                }
            }
            // BatchCrop reuses the single crop editor. No BackHandler is set here, so system back
            // uses the NavHost's default pop.
            composable(DigitizationRoutes.BatchCrop) {
                ScanCropEditorScreen(
                    flowState = state,
                    onRetake = retake,
                    onConfirm = { artifact ->
                        // The editor moves on to the next candidate until the last is confirmed.
                        if (viewModel.confirmBatchArtifact(artifact)) {
                            navController.navigate(DigitizationRoutes.BatchSave)
                        }
                    },
                )
            }
            composable(DigitizationRoutes.Save) {
                val artifact = state.artifact
                // Without an artifact the Save and Workbench routes render nothing.
                if (artifact != null) {
                    // Back first tells the ViewModel, then pops one entry.
                    ScanSaveScreen(
                        artifact = artifact,
                        onNavigateBack = {
                            viewModel.navigateBackFromSingleSave()
                            navController.popBackStack()
                        },
                        onContinueRestore = { navController.navigate(DigitizationRoutes.Workbench) },
                        onDone = dismissFlow,
                    )
                }
            }
            composable(DigitizationRoutes.BatchSave) {
                // Continue selects the tapped artifact before navigating; the Workbench route
                // draws from state.artifact.
                ScanBatchSaveScreen(
                    artifacts = state.batchArtifacts,
                    onNavigateBack = {
                        viewModel.navigateBackFromBatchSave()
                        navController.popBackStack()
                    },
                    onContinueRestore = { artifact ->
                        viewModel.selectWorkbenchArtifact(artifact)
                        navController.navigate(DigitizationRoutes.Workbench)
                    },
                    onDone = dismissFlow,
                )
            }
            composable(DigitizationRoutes.Workbench) {
                val artifact = state.artifact
                if (artifact != null) {
                    // Picking from the strip goes to the ViewModel without any navigation, and the
                    // route redraws from whatever state.artifact then holds.
                    RestoreWorkbenchScreen(
                        artifact = artifact,
                        batchArtifacts = state.workbenchBatchArtifacts(artifact),
                        onSelectArtifact = viewModel::selectWorkbenchArtifact,
                        onNavigateBack = { navController.popBackStack() },
                        onDone = dismissFlow,
                    )
                }
            }
        }
        // Drawn after the NavHost inside the Box, so the dimmed overlay sits over whatever route
        // is showing while the processing flag is set.
        if (state.isProcessing) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = Color.White)
                Text(stringResource(DigitizationStrings.cropRecognizingRes()), color = Color.White, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Imports [launchUri] on first entry; otherwise, and on every later picker request (a retake),
 * opens the system photo picker. Closing the picker without a photo calls [onCancelled].
 */
@Composable
private fun LibraryImportRoute(
    launchUri: Uri?,
    pickerGeneration: Int,
    onPicked: (Uri) -> Unit,
    onCancelled: () -> Unit,
) {
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onPicked(uri) else onCancelled()
    }
    // Keyed on pickerGeneration. Example: opened with a shared URI, generation 0 imports it
    // directly; a retake that raises the generation to 1 shows the picker instead.
    LaunchedEffect(pickerGeneration) {
        if (launchUri != null && pickerGeneration == 0) {
            onPicked(launchUri)
        } else {
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
    // A plain black backdrop while the system picker is over it or the import runs.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black))
}

/**
 * Decodes [uri], classifies it as one photo or an album page and opens the crop editor or the
 * album page review. [onCropSessionStarted] runs once either is open; [onImportFailed] runs when
 * the image can't be read.
 */
internal suspend fun runImportPipeline(
    context: Context,
    uri: Uri,
    viewModel: DigitizationFlowViewModel,
    navController: NavHostController,
    onCropSessionStarted: () -> Unit,
    onImportFailed: () -> Unit,
) {
    viewModel.prepareImportPipeline()
    viewModel.setProcessing(true)
    // Decode and classification run on Dispatchers.Default. Any exception is logged and becomes
    // null, and finally clears the processing flag on success, failure or cancellation alike.
    val routing = try {
        withContext(Dispatchers.Default) {
            // A null decode skips classification; an imported file counts as a single frame.
            decodeImportedImage(context, uri)?.let { ScanPageSplitService.classify(it, frameCount = 1) }
        }
    } catch (e: Exception) {
        Log.w("ScanPipeline", "import failed", e)
        null
    } finally {
        viewModel.setProcessing(false)
    }
    // Navigation resumes on the caller's dispatcher, which the flow host sets to Main. Both
    // successful cases call onCropSessionStarted before navigating.
    when (routing) {
        null -> onImportFailed()
        is ScanPageSplitService.Routing.Single -> {
            viewModel.applyImported(routing.processed)
            onCropSessionStarted()
            navController.navigate(DigitizationRoutes.CropEditor)
        }
        is ScanPageSplitService.Routing.AlbumPage -> {
            viewModel.routeAlbumPage(routing.batch)
            onCropSessionStarted()
            navController.navigate(DigitizationRoutes.AlbumPageReview)
        }
    }
}

/**
 * Reads [uri] subsampled by powers of two so its long edge stays near [ScanMasterSpec]'s cap; null
 * when it can't be read.
 */
internal fun decodeImportedImage(context: Context, uri: Uri): Bitmap? {
    val resolver = context.contentResolver
    // The first pass reads only the dimensions, so even a very large file costs no pixel memory
    // here.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode returns no bitmap; the size lands in bounds.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // An undecodable file leaves the sizes at zero or below, and returning null here reports the
    // import as failed.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val maxLong = ScanMasterSpec.effectiveMaxLongEdge()
    var sample = 1
    // The sample doubles only while halving again keeps the long edge at or above the cap, so the
    // decode never lands below it. Example: an 8000×6000 image with a cap of 3000 stops at sample
    // 2, because 8000 / 4 = 2000 is under 3000. It decodes at 4000×3000 and is then scaled down to
    // the cap.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxLong) sample *= 2
    val options = BitmapFactory.Options().apply {
        inSampleSize = sample
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // A second stream is opened because the bounds pass consumed the first.
    val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
    return ScanBitmapOrientation.normalizeToUp(ScanImageProcessor.scaleToMaxLongEdge(decoded, maxLong))
}
