/*
 * Draws the photo grid of a social draft: thumbnails that can be long-press dragged to reorder, a
 * floating copy of the dragged photo, corner badges for demote or remove, and a tile for adding a
 * photo. Each thumbnail and the add tile write their window bounds into a shared
 * DraftPhotoReorderState. During a drag, the dragged thumbnail stores its ref, source bounds and
 * pointer position in that state and asks it to update the drop target. On release it calls
 * onMoveOrderedRef and then clearDrag. DraftPhotoReorderOverlay reads the same state instance to
 * draw the lifted photo, so the grid and the overlay must be given the object from
 * rememberDraftPhotoReorderState.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import kotlin.math.roundToInt

/**
 * Static hint text in the secondary text colour, with its copy taken from
 * SocialDraftPhotoEditingCopy.
 */
@Composable
fun SocialDraftReorderHint(modifier: Modifier = Modifier) {
    Text(
        text = stringResource(SocialDraftPhotoEditingCopy.reorderHintRes()),
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
        color = SysaTraColors.textSecondary,
    )
}

@Composable
fun rememberDraftPhotoReorderState(): DraftPhotoReorderState {
    // The remember call has no keys, so one state instance survives recompositions at this call
    // site. It is plain remember, not rememberSaveable, so a configuration change starts with a
    // fresh state.
    return remember { DraftPhotoReorderState() }
}

/**
 * Shows the lifted photo only while a drag is in progress, so it can stay in the composition at
 * all times.
 */
@Composable
fun DraftPhotoReorderOverlay(
    reorderState: DraftPhotoReorderState,
    imageUriForRef: (String) -> Uri?,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 16.dp,
) {
    // Any missing piece ends composition here with nothing drawn. This covers no dragged ref, no
    // pointer position, or no source bounds. Bounds are null when the cell's coordinates were not
    // yet known at drag start.
    val ref = reorderState.draggingRef ?: return
    val windowPoint = reorderState.dragWindowPoint ?: return
    val sourceBounds = reorderState.dragSourceBounds ?: return
    val density = LocalDensity.current
    // A ref with no image also gets no overlay, even though the drag itself continues.
    val imageUri = imageUriForRef(ref) ?: return
    // The cell width is used for both sides, so the popup is square even for a non-square cell. It
    // is floored at 1 px and enlarged by 6%: a 200 px cell gives a 212 px popup.
    val sizePx = sourceBounds.width.coerceAtLeast(1f) * 1.06f
    val shape = RoundedCornerShape(cornerRadius)
    // The provider is keyed on the pointer position, so each move builds a new provider and the
    // popup is placed again. It ignores anchorBounds and centres the content on the window point:
    // point (500, 800) with 212 px content gives offset (394, 694).
    val positionProvider = remember(windowPoint) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ) = IntOffset(
                x = (windowPoint.x - popupContentSize.width / 2f).roundToInt(),
                y = (windowPoint.y - popupContentSize.height / 2f).roundToInt(),
            )
        }
    }

    // The popup is not focusable and ignores back and outside taps, so only clearing the drag
    // state removes it. With clipping disabled it may extend past the window edges near the screen
    // border.
    Popup(
        popupPositionProvider = positionProvider,
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            clippingEnabled = false,
        ),
    ) {
        // The shadow is drawn with clip = false before the clip, so the shadow spreads outside the
        // rounded shape while the image is cropped to it.
        Box(
            modifier = Modifier
                .size(with(density) { sizePx.toDp() })
                .shadow(elevation = 12.dp, shape = shape, clip = false)
                .clip(shape),
        ) {
            AsyncImage(
                model = imageUri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Both kinds draw the same dark circle with a white cross. Only the accessibility click label
 * differs.
 */
@Composable
fun DraftPhotoCornerBadge(
    kind: DraftPhotoBadgeKind,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badgeSize: Dp = 16.dp,
    badgePadding: Dp = 4.dp,
) {
    // The label is passed as onClickLabel, so screen readers announce the action without extra
    // visible text.
    val a11y = when (kind) {
        DraftPhotoBadgeKind.DEMOTE -> stringResource(SocialDraftPhotoEditingCopy.demoteA11yRes())
        DraftPhotoBadgeKind.REMOVE -> stringResource(SocialDraftPhotoEditingCopy.removeA11yRes())
    }
    Box(
        modifier = modifier
            .padding(badgePadding)
            .size(badgeSize)
            .clickable(onClickLabel = a11y, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        val badgeSlash = Color.White
        val badgeFill = Color.Black.copy(alpha = 0.55f)
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The fill is black at 55% alpha, with radius set by the smaller side so the circle
            // fits a non-square box.
            drawCircle(color = badgeFill, radius = size.minDimension / 2f)
            // The inset and stroke scale with the badge. A 16 dp badge at density 2 (32 px) gives
            // an inset of about 9.9 px and a stroke of 2.4 px for both diagonals.
            val slashInset = size.minDimension * 0.31f
            val slashStroke = size.minDimension * 0.075f
            drawLine(
                color = badgeSlash,
                start = Offset(slashInset, slashInset),
                end = Offset(size.width - slashInset, size.height - slashInset),
                strokeWidth = slashStroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = badgeSlash,
                start = Offset(size.width - slashInset, slashInset),
                end = Offset(slashInset, size.height - slashInset),
                strokeWidth = slashStroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
fun EditableDraftThumbnail(
    ref: String,
    modifier: Modifier,
    imageUriForRef: (String) -> Uri?,
    isRecognized: Boolean,
    isPending: Boolean,
    onTogglePendingVL: (String) -> Unit,
    reorderState: DraftPhotoReorderState,
    onMoveOrderedRef: (String, String) -> Unit,
    cornerRadius: Dp = 16.dp,
    onRemove: ((String) -> Unit)? = null,
    onDemote: ((String) -> Unit)? = null,
    showLabel: Boolean = false,
    badgeSize: Dp = 16.dp,
    badgePadding: Dp = 4.dp,
) {
    val haptic = LocalHapticFeedback.current
    // Keyed on ref, so a recycled cell drops the coordinates of its previous photo. These
    // coordinates turn gesture-local offsets into window points.
    var gridCellCoordinates by remember(ref) { mutableStateOf<LayoutCoordinates?>(null) }
    // Dims the cell being dragged to 35% over 180 ms, leaving a faded gap where the photo came
    // from.
    val sourceAlpha by animateFloatAsState(
        targetValue = if (reorderState.draggingRef == ref) 0.35f else 1f,
        animationSpec = tween(180),
        label = "draftPhotoDragSourceAlpha",
    )
    // The border appears only on the current target while a drag is active, and never on the
    // dragged cell itself.
    val dropBorderAlpha by animateFloatAsState(
        targetValue = if (
            reorderState.dropTargetRef == ref &&
            reorderState.draggingRef != null &&
            reorderState.draggingRef != ref
        ) {
            1f
        } else {
            0f
        },
        animationSpec = tween(180),
        label = "draftPhotoDropTargetBorder",
    )
    // Recognized takes priority over pending, and anything else shows the add label.
    val vlLabel = when {
        isRecognized -> stringResource(SocialDraftPhotoEditingCopy.vlBadgeRecognizedRes())
        isPending -> stringResource(SocialDraftPhotoEditingCopy.vlBadgePendingRes())
        else -> stringResource(SocialDraftPhotoEditingCopy.vlBadgeAddRes())
    }
    val vlLabelColor = when {
        isRecognized -> Color(0xFF34C759)
        isPending -> Color(0xFFFF9500)
        else -> SysaTraColors.textSecondary
    }
    val cellShape = RoundedCornerShape(cornerRadius)

    Box(
        modifier = modifier
            .then(
                if (dropBorderAlpha > 0f) {
                    // The border is attached only while the animated alpha is above zero, so it
                    // fades out over 180 ms and then the modifier is dropped.
                    Modifier.border(2.dp, SysaTraColors.primary.copy(alpha = dropBorderAlpha), cellShape)
                } else {
                    Modifier
                },
            )
            .onGloballyPositioned { coordinates ->
                gridCellCoordinates = coordinates
                // Runs on each placement, so the state keeps the cell's latest window bounds as
                // the grid scrolls or reflows.
                reorderState.updateBounds(ref, coordinates.boundsInWindow())
            }
            .pointerInput(ref) {
                // Keyed on ref, so the detector restarts with the right ref when a cell is reused.
                // If coordinates are still null, the fallback uses cell-local offsets as if they
                // were window points. onDrag consumes each change so parent scrolling does not
                // take the gesture.
                detectDragGesturesAfterLongPress(
                    onDragStart = { offset ->
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        reorderState.draggingRef = ref
                        reorderState.dropTargetRef = null
                        reorderState.dragSourceBounds = gridCellCoordinates?.boundsInWindow()
                        reorderState.dragWindowPoint =
                            gridCellCoordinates?.localToWindow(offset) ?: offset
                    },
                    onDragEnd = {
                        val dragging = reorderState.draggingRef
                        val target = reorderState.dropTargetRef
                        if (dragging != null && target != null && dragging != target) {
                            // A move is requested only for a distinct, non-null target, which may
                            // be the add tile's key. clearDrag then runs whether or not a move
                            // happened, as it also does on cancel.
                            onMoveOrderedRef(dragging, target)
                        }
                        reorderState.clearDrag()
                    },
                    onDragCancel = { reorderState.clearDrag() },
                    onDrag = { change, _ ->
                        change.consume()
                        val windowPoint = gridCellCoordinates?.localToWindow(change.position)
                            ?: change.position
                        reorderState.updateDropTarget(windowPoint)
                    },
                )
            },
    ) {
        // A ref with no image shows a plain border-coloured fill instead.
        val imageUri = imageUriForRef(ref)
        // Content is clipped by clipDraw. A graphics layer is added only while the alpha is below
        // 1.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipDraw(cellShape)
                .then(
                    if (sourceAlpha < 1f) {
                        Modifier.graphicsLayer(alpha = sourceAlpha)
                    } else {
                        Modifier
                    },
                ),
        ) {
            if (imageUri != null) {
                AsyncImage(
                    model = imageUri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(Modifier.fillMaxSize().background(SysaTraColors.border))
            }
        }
        Box(Modifier.fillMaxSize()) {
            // Tapping the label hands the ref to onTogglePendingVL. The new state arrives back
            // through isRecognized and isPending.
            if (showLabel) {
                Text(
                    text = vlLabel,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .background(
                            color = vlLabelColor.copy(
                                alpha = if (isRecognized || isPending) 0.9f else 0.75f,
                            ),
                            shape = RoundedCornerShape(4.dp),
                        )
                        .clickable(onClick = { onTogglePendingVL(ref) })
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Demote takes precedence over remove, so at most one badge is shown in the top-end
            // corner.
            if (onDemote != null) {
                DraftPhotoCornerBadge(
                    kind = DraftPhotoBadgeKind.DEMOTE,
                    onClick = { onDemote(ref) },
                    modifier = Modifier.align(Alignment.TopEnd),
                    badgeSize = badgeSize,
                    badgePadding = badgePadding,
                )
            } else if (onRemove != null) {
                DraftPhotoCornerBadge(
                    kind = DraftPhotoBadgeKind.REMOVE,
                    onClick = { onRemove(ref) },
                    modifier = Modifier.align(Alignment.TopEnd),
                    badgeSize = badgeSize,
                    badgePadding = badgePadding,
                )
            }
        }
    }
}

@Composable
fun AddDraftPhotoTile(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 8.dp,
    reorderState: DraftPhotoReorderState? = null,
) {
    val shape = RoundedCornerShape(cornerRadius)
    // The add tile takes part in reordering under the key "_addPhotoTile". Without a reorderState
    // it reports no bounds and is never highlighted. Unlike thumbnails, its border switches
    // instantly with no fade.
    val isDropTarget = reorderState?.let {
        it.dropTargetRef == "_addPhotoTile" && it.draggingRef != null
    } ?: false
    // dashedBorder follows clip in the chain, so the outer half of its stroke, which sits centred
    // on the outline, is cut off by the clip.
    Box(
        modifier = modifier
            .then(
                if (isDropTarget) {
                    Modifier.border(2.dp, SysaTraColors.primary, shape)
                } else {
                    Modifier
                },
            )
            .onGloballyPositioned { coords ->
                reorderState?.updateBounds("_addPhotoTile", coords.boundsInWindow())
            }
            .clip(shape)
            .background(SysaTraColors.textSecondary.copy(alpha = 0.06f))
            .dashedBorder(SysaTraColors.textSecondary.copy(alpha = 0.5f), shape)
            .clickable(
                onClickLabel = stringResource(SocialDraftPhotoEditingCopy.addA11yRes()),
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "+",
            style = MaterialTheme.typography.headlineSmall,
            color = SysaTraColors.textSecondary,
        )
    }
}

/**
 * Both values are in dp and converted to pixels at draw time.
 */
private const val ADD_TILE_DASH_LENGTH_DP = 5
private const val ADD_TILE_DASH_STROKE_WIDTH_DP = 1

// Clips drawn content to the shape's outline; the path is rebuilt only when the cache is invalidated.
private fun Modifier.clipDraw(shape: Shape): Modifier = drawWithCache {
    // The outline and path are built in the cache block, so they are rebuilt only when the size or
    // layout direction invalidates it, not on every frame.
    val outline = shape.createOutline(size, layoutDirection, this)
    val path = Path().apply { addOutline(outline) }
    onDrawWithContent {
        // Canvas state and size are restored in finally, so later drawing in the chain is
        // unclipped even if drawContent throws.
        val previousSize = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.clipPath(path, ClipOp.Intersect)
            drawContent()
        } finally {
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }
    }
}

/**
 * Dashes and gaps are equal: at density 3, each is 15 px along a 3 px wide stroke.
 */
private fun Modifier.dashedBorder(color: Color, shape: RoundedCornerShape): Modifier =
    drawBehind {
        val strokeWidth = ADD_TILE_DASH_STROKE_WIDTH_DP.dp.toPx()
        val dashPx = ADD_TILE_DASH_LENGTH_DP.dp.toPx()
        val outline = shape.createOutline(size, layoutDirection, this)
        drawOutline(
            outline = outline,
            color = color,
            style = Stroke(
                width = strokeWidth,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashPx, dashPx)),
            ),
        )
    }
