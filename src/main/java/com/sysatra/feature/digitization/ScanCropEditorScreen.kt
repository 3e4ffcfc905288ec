/*
 * Shows a captured page so the user can adjust its four-corner crop outline, preview the
 * straightened result and confirm it. The public entry point keys the whole editor on the page
 * index, stored corners and bitmap size, so a new page starts with fresh state. The body keeps the
 * corners, zoom, pan, preview mode and a busy flag in Compose state and shares these state objects
 * with the drag and zoom handlers and the confirm call. Corner edits and mode changes restart a
 * delayed background job that rebuilds the preview bitmap. The outline is drawn inside the zoomed
 * layer, while the handles sit outside it and are placed by applying the same zoom and pan by
 * hand.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

@Composable
fun ScanCropEditorScreen(
    flowState: DigitizationFlowState,
    navigationTitle: String = stringResource(flowState.cropNavigationTitleRes),
    retakeTitle: String = stringResource(flowState.cropRetakeButtonTitleRes),
    doneTitle: String = stringResource(flowState.cropDoneButtonTitleRes),
    alreadyRectified: Boolean = flowState.editorAlreadyRectified,
    onRetake: () -> Unit,
    onConfirm: (ScanArtifact) -> Unit,
) {
    // With no source bitmap in the flow state the screen renders nothing, so all code below can
    // assume a bitmap.
    val bitmap = flowState.editorSource ?: return
    // List equality compares each element, so any change in page index, stored-corner hash or
    // bitmap size yields a new key; null stored corners count as hash 0.
    val resetKey = listOf(
        flowState.batchCropIndex,
        flowState.editorCorners?.hashCode() ?: 0,
        bitmap.width,
        bitmap.height,
    )

    // A new page or source recreates the editor with fresh state.
    key(resetKey) {
        // resetKey is passed down as well, so the remembered states and the reset effect in the
        // body are keyed on the same value as this key block.
        CropEditorBody(
            bitmap = bitmap,
            flowState = flowState,
            resetKey = resetKey,
            navigationTitle = navigationTitle,
            retakeTitle = retakeTitle,
            doneTitle = doneTitle,
            alreadyRectified = alreadyRectified,
            onRetake = onRetake,
            onConfirm = onConfirm,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CropEditorBody(
    bitmap: Bitmap,
    flowState: DigitizationFlowState,
    resetKey: List<Int>,
    navigationTitle: String,
    retakeTitle: String,
    doneTitle: String,
    alreadyRectified: Boolean,
    onRetake: () -> Unit,
    onConfirm: (ScanArtifact) -> Unit,
) {
    // Computed again on every recomposition and used both as the starting outline and as the
    // target of the reset button: an already straightened page gets an inset quad built with 0.04,
    // otherwise the seed from the flow state, or the default inset when there is none, clamped
    // into range.
    val defaultCorners =
        if (alreadyRectified) NormalizedQuad.defaultInset(0.04f) else (flowState.editorSeed ?: NormalizedQuad.defaultInset()).clamped()
    // Stored corners from the flow state win over the default; they are clamped too, so the editor
    // never starts with a point outside the image.
    val corners = remember(resetKey) { mutableStateOf(flowState.editorCorners?.clamped() ?: defaultCorners) }
    // Not keyed on resetKey; it is handed to dragCropHandle as its drag baseline and is cleared by
    // the reset effect.
    val dragStartCorners = remember { mutableStateOf<NormalizedQuad?>(null) }
    // A page that still needs straightening opens on the preview; an already straightened one
    // opens on the outline editor.
    val showRectifiedPreview = remember(resetKey) { mutableStateOf(!alreadyRectified) }
    // Filled only by the preview effect below and read by the preview branch of the image area.
    val rectifiedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Doubles as the isFinishing flag handed to confirmScan and disables the confirm button while
    // set.
    val busy = remember { mutableStateOf(false) }
    // Stays zero until the image area is first laid out, and the editing view is not drawn while
    // its width is zero.
    val viewSize = remember { mutableStateOf(IntSize.Zero) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Zoom stays within 1x to 5x. Near 1x, at 1.02 or below, it snaps to exactly 1 and clears the
    // pan unless the gesture is zooming in, so a slight pinch cannot leave the image offset. For
    // example, 1.01 becomes 1 with pan (0, 0).
    val transformableState = rememberTransformableState { zoomChange, panChange, _ ->
        val nextZoom = (zoom.floatValue * zoomChange).coerceIn(1f, 5f)
        zoom.floatValue = nextZoom
        // Pan is kept while zoomed in past 1.02 or while the pinch is growing; otherwise both zoom
        // and pan are forced back to their neutral values.
        if (nextZoom > 1.02f || zoomChange > 1f) {
            pan.value += panChange
        } else {
            pan.value = Offset.Zero
            zoom.floatValue = 1f
        }
    }

    // Runs when the body enters composition and again on any resetKey change, restoring the same
    // starting values as the remembered states so no drag baseline, zoom or pan carries over.
    LaunchedEffect(resetKey) {
        corners.value = flowState.editorCorners?.clamped() ?: defaultCorners
        dragStartCorners.value = null
        zoom.floatValue = 1f
        pan.value = Offset.Zero
        showRectifiedPreview.value = !alreadyRectified
    }

    // The effect restarts whenever the corners, the mode, the bitmap, the rectified flag or the
    // frame count changes; the running coroutine is cancelled first, so a stream of drag updates
    // produces one rebuild.
    LaunchedEffect(corners.value, showRectifiedPreview.value, bitmap, alreadyRectified, flowState.editorFrameCount) {
        // Leaving preview mode drops the bitmap, so a later return to preview shows the outline
        // editor until a fresh preview is ready.
        if (!showRectifiedPreview.value) {
            rectifiedBitmap.value = null
            return@LaunchedEffect
        }
        // Waiting 200 ms before building means the preview is only rebuilt once the corners have
        // been still for that long.
        delay(200)
        // The build runs on the default dispatcher to keep it off the main thread; it gets the
        // corners state object rather than its current value.
        rectifiedBitmap.value = withContext(Dispatchers.Default) {
            buildPreviewMaster(bitmap, flowState, alreadyRectified, corners)
        }
    }

    val bg = Color.Black.copy(alpha = 0.94f)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        navigationTitle,
                        color = Color.White,
                        fontSize = 17.sp,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onRetake) {
                        Text(
                            retakeTitle,
                            color = SysaTraColors.primary,
                            fontSize = 15.sp,
                        )
                    }
                },
                actions = {
                    SingleChoiceSegmentedButtonRow(
                        modifier = Modifier
                            .width(148.dp)
                            .padding(end = 8.dp),
                    ) {
                        // Choosing the outline editor also resets zoom and pan so editing starts
                        // on the whole image.
                        SegmentedButton(
                            selected = !showRectifiedPreview.value,
                            onClick = {
                                showRectifiedPreview.value = false
                                zoom.floatValue = 1f
                                pan.value = Offset.Zero
                            },
                            shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                            label = {
                                EditorModeLabel()
                            },
                        )
                        // Only the mode changes here; the preview effect notices it and builds the
                        // bitmap after its delay.
                        SegmentedButton(
                            selected = showRectifiedPreview.value,
                            onClick = {
                                showRectifiedPreview.value = true
                            },
                            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                            label = {
                                RectifiedModeLabel()
                            },
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Takes all height left above the bottom panel; the recorded size feeds both
            // CropImageLayout and the handle placement.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { viewSize.value = it },
                contentAlignment = Alignment.TopStart,
            ) {
                val preview = rectifiedBitmap.value
                // The preview is shown only once it exists; until then, even in preview mode, the
                // outline editor is drawn in its place.
                if (showRectifiedPreview.value && preview != null) {
                    Image(
                        bitmap = preview.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else if (viewSize.value.width > 0) {
                    // Maps normalized corner positions to pixels in this view for the given bitmap
                    // size; handles and outline both go through it.
                    val layout = CropImageLayout.from(viewSize.value, bitmap.width, bitmap.height)
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .transformable(state = transformableState)
                            .pointerInput(bitmap.width to bitmap.height) {
                                // Keyed on the bitmap size, so the handler restarts for a
                                // differently sized image and always works on the current zoom and
                                // pan states.
                                awaitZoomReset(zoomScale = zoom, zoomOffset = pan)
                            }
                            .graphicsLayer {
                                // Scaling about the center and then translating by pan is the same
                                // transform that mapPointWithZoom applies to the handles.
                                scaleX = zoom.floatValue
                                scaleY = zoom.floatValue
                                translationX = pan.value.x
                                translationY = pan.value.y
                                transformOrigin = TransformOrigin.Center
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .align(Alignment.Center),
                            contentScale = ContentScale.Fit,
                        )
                        // Points come in the order top-left, top-right, bottom-right, bottom-left,
                        // so the closed path traces the quad's edges rather than its diagonals.
                        val points = corners.value.toViewPoints(layout)
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val path = Path().apply {
                                moveTo(points[0].x, points[0].y)
                                lineTo(points[1].x, points[1].y)
                                lineTo(points[2].x, points[2].y)
                                lineTo(points[3].x, points[3].y)
                                close()
                            }
                            // The width is in pixels and sits inside the zoomed layer, so the
                            // drawn line thickens with zoom.
                            drawPath(path, SysaTraColors.primary, style = Stroke(width = 2.5f))
                        }
                    }
                    // Handles sit outside the zoomed layer, so their positions are mapped through the zoom by hand.
                    CropHandle.entries.forEach { handle ->
                        val raw = layout.toView(handle.position(corners.value))
                        val point = mapPointWithZoom(raw, viewSize.value, zoom.floatValue, pan.value)
                        // Only the four corner entries count as corners; every other handle is
                        // drawn smaller, white and ringed.
                        val isCorner = handle in listOf(CropHandle.TL, CropHandle.TR, CropHandle.BR, CropHandle.BL)
                        val visualSize = if (isCorner) 32.dp else 26.dp
                        val visualPx = with(density) { visualSize.toPx() }
                        val touchSize = 48.dp
                        // Half the 48 dp touch box, used to centre that box on the point; at
                        // density 2 it is 48 px, so a point at (200, 300) gives an offset of (152,
                        // 252).
                        val cornerRadiusPx = with(density) { touchSize.toPx() / 2f }
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .offset {
                                    IntOffset(
                                        (point.x - cornerRadiusPx).roundToInt(),
                                        (point.y - cornerRadiusPx).roundToInt(),
                                    )
                                }
                                .size(touchSize)
                                .pointerInput(handle, viewSize.value, bitmap.width to bitmap.height) {
                                    // The drag gets the state objects themselves, so it reads the
                                    // live layout size and zoom and writes corners and its
                                    // baseline directly.
                                    dragCropHandle(
                                        imageKey = bitmap.width to bitmap.height,
                                        layoutSize = viewSize,
                                        corners = corners,
                                        dragBaseline = dragStartCorners,
                                        handle = handle,
                                        zoomScale = zoom,
                                    )
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The canvas is exactly the visual size, so the centre c and the
                            // radius r, half of visualPx, fill it edge to edge inside the larger
                            // touch box.
                            Canvas(modifier = Modifier.size(visualSize)) {
                                val c = Offset(size.width / 2f, size.height / 2f)
                                val r = visualPx / 2f
                                drawCircle(
                                    color = if (isCorner) SysaTraColors.primary else Color.White,
                                    radius = r,
                                    center = c,
                                )
                                // A primary-coloured ring over the white fill sets non-corner
                                // handles apart from the solid corner dots.
                                if (!isCorner) {
                                    drawCircle(
                                        color = SysaTraColors.primary,
                                        radius = r,
                                        center = c,
                                        style = Stroke(width = 2.5f),
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.88f))
                    .digitizationBottomSafe()
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp),
            ) {
                // Page and source sizes come from the flow state; when neither source size is
                // known the text falls back to the bitmap's own width and height.
                val pageDimensions = flowState.editorPagePixelSize
                val sourceDimensions = flowState.editorPixelSize
                val dimensionsText = when {
                    pageDimensions != null && sourceDimensions != null ->
                        stringResource(R.string.digit_crop_page_info, pageDimensions, sourceDimensions)
                    sourceDimensions != null ->
                        stringResource(R.string.digit_crop_source_info, sourceDimensions)
                    else ->
                        stringResource(R.string.digit_crop_source_size, bitmap.width, bitmap.height)
                }
                Text(
                    text = dimensionsText,
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 11.sp,
                )
                // Preview mode decides the hint first; only in edit mode does a known page size
                // choose the multi hint for an already straightened page.
                val hintRes = when {
                    showRectifiedPreview.value && alreadyRectified -> R.string.digit_crop_preview_hint_page
                    showRectifiedPreview.value -> R.string.digit_crop_preview_hint
                    alreadyRectified && pageDimensions != null -> R.string.digit_crop_multi_hint
                    alreadyRectified -> R.string.digit_crop_gesture_hint_select
                    else -> R.string.digit_crop_gesture_hint
                }
                Text(
                    text = stringResource(hintRes),
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Puts the outline back to defaultCorners, the seed or inset quad, not to the
                    // corners stored in the flow state, and clears zoom and pan.
                    OutlinedButton(
                        onClick = {
                            corners.value = defaultCorners
                            zoom.floatValue = 1f
                            pan.value = Offset.Zero
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(46.dp),
                        shape = RoundedCornerShape(SysaTraRadius.md.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = SysaTraColors.primary,
                        ),
                    ) {
                        RetakeButtonLabel()
                    }
                    // The busy flag ignores repeated taps while a confirm is running. confirmScan
                    // is the only other code given busy, so clearing it falls to that call.
                    Button(
                        onClick = {
                            if (busy.value) return@Button
                            busy.value = true
                            scope.launch {
                                // Gets the live corners state and the unzoomed source bitmap, so
                                // zoom and pan play no part in what is confirmed.
                                confirmScan(
                                    onConfirm = onConfirm,
                                    flowState = flowState,
                                    alreadyRectified = alreadyRectified,
                                    source = bitmap,
                                    corners = corners,
                                    isFinishing = busy,
                                )
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(46.dp),
                        enabled = !busy.value,
                        shape = RoundedCornerShape(SysaTraRadius.md.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = SysaTraColors.primary,
                            contentColor = SysaTraColors.surface,
                        ),
                    ) {
                        // While busy, the spinner replaces the done title inside the disabled
                        // button.
                        if (busy.value) {
                            CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text(
                                doneTitle,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Scales a point about the view centre and then adds the pan; for a 400 by 800 view, base (100,
 * 100), zoom 2 and pan (10, -20) it gives x = 200 + (-100)*2 + 10 = 10 and y = 400 + (-300)*2 - 20
 * = -220.
 */
private fun mapPointWithZoom(
    base: Offset,
    viewSize: IntSize,
    zoom: Float,
    pan: Offset,
): Offset {
    val cx = viewSize.width / 2f
    val cy = viewSize.height / 2f
    return Offset(
        x = cx + (base.x - cx) * zoom + pan.x,
        y = cy + (base.y - cy) * zoom + pan.y,
    )
}

/**
 * The order matches the path drawn around the outline, so callers can index the result 0 to 3 in
 * clockwise order.
 */
private fun NormalizedQuad.toViewPoints(layout: CropImageLayout): List<Offset> = listOf(
    layout.toView(topLeft),
    layout.toView(topRight),
    layout.toView(bottomRight),
    layout.toView(bottomLeft),
)

/** Label of the segment that shows the editable outline. */
@Composable
private fun EditorModeLabel() {
    Text(stringResource(R.string.digit_crop_mode_select), fontSize = 12.sp)
}

/** Label of the segment that shows the straightened preview. */
@Composable
private fun RectifiedModeLabel() {
    Text(stringResource(R.string.digit_crop_mode_straighten), fontSize = 12.sp)
}

/** Label of the button that puts the outline back to where it started. */
@Composable
private fun RetakeButtonLabel() {
    Text(stringResource(R.string.digit_crop_reset), fontSize = 14.sp)
}
