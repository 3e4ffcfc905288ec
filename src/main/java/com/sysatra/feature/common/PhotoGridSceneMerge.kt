/*
 * Draws a floating photo thumbnail for a drag-to-merge gesture on a photo grid, animates it when
 * released, and finds which cell it was dropped on. Pointer and target points are window
 * coordinates, and the drag overlay subtracts the grid's window bounds to place itself inside the
 * grid. The release overlay reuses the drag overlay over a short tween, shrinking it back to
 * normal size and fading it, then reports whether to merge.
 */
package com.sysatra.feature.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

const val SCENE_MERGE_DRAG_LIFT_SCALE = 1.08f
const val SCENE_MERGE_SOURCE_ALPHA = 0.42f
const val SCENE_MERGE_RELEASE_DURATION_MS = 220

@Composable
fun SceneMergeDragOverlay(
    photo: PhotoGridCellData,
    point: Offset,
    sourceFrame: Rect,
    gridCoordinates: LayoutCoordinates,
    cornerRadius: Dp,
    scale: Float = SCENE_MERGE_DRAG_LIFT_SCALE,
    alpha: Float = 1f
) {
    val density = LocalDensity.current
    val gridBounds = gridCoordinates.boundsInWindow()
    // Only the source width is used, so the overlay is always square; the floor of 1px keeps it
    // visible for a zero-width frame.
    val baseWidth = sourceFrame.width.coerceAtLeast(1f)
    val extent = baseWidth * scale
    val localX = point.x - gridBounds.left
    val localY = point.y - gridBounds.top
    val shape = RoundedCornerShape(cornerRadius)

    Box(
        modifier = Modifier
            .zIndex(1f)
            .offset {
                // Center the lifted thumbnail on the pointer position.
                val half = extent / 2f
                // Example: a local point (100, 200) with an extent of 108 gives an offset of (46,
                // 146).
                IntOffset((localX - half).roundToInt(), (localY - half).roundToInt())
            }
            .size(with(density) { extent.toDp() })
            .alpha(alpha)
            .shadow(
                elevation = 12.dp,
                shape = shape,
                clip = false
            )
            .clip(shape),
        contentAlignment = Alignment.TopStart
    ) {
        PhotoGridThumbnail(
            uri = photo.uri,
            contentDescription = photo.contentDescription,
            modifier = Modifier.fillMaxSize(),
            cellSizePx = baseWidth.roundToInt()
        )
    }
}

@Composable
fun SceneMergeReleaseOverlay(
    animation: SceneMergeReleaseAnimation,
    gridCoordinates: LayoutCoordinates,
    cornerRadius: Dp,
    onComplete: (Boolean) -> Unit
) {
    // Keyed on the animation, so each new release starts from a fresh value of 0.
    val progress = remember(animation) { Animatable(0f) }

    LaunchedEffect(animation) {
        progress.snapTo(0f)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = SCENE_MERGE_RELEASE_DURATION_MS)
        )
        // This runs only after animateTo finishes; if the effect is cancelled because the
        // animation changed or the overlay left composition, onComplete is not called.
        onComplete(animation.shouldMerge)
    }

    val point = Offset(
        x = lerp(animation.fromWindowPoint.x, animation.toWindowPoint.x, progress.value),
        y = lerp(animation.fromWindowPoint.y, animation.toWindowPoint.y, progress.value)
    )
    val overlayScale = lerp(SCENE_MERGE_DRAG_LIFT_SCALE, 1f, progress.value)
    // Alpha stays 1 until progress reaches fadeStart, then falls linearly to 0. Example: for a
    // merge, progress 0.775 gives (0.775 - 0.55) / 0.45 = 0.5, so alpha is 0.5.
    val fadeStart = if (animation.shouldMerge) 0.55f else 0.45f
    val overlayAlpha = lerp(
        1f,
        0f,
        ((progress.value - fadeStart) / (1f - fadeStart)).coerceIn(0f, 1f)
    )

    SceneMergeDragOverlay(
        photo = animation.photo,
        point = point,
        sourceFrame = animation.sourceFrame,
        gridCoordinates = gridCoordinates,
        cornerRadius = cornerRadius,
        scale = overlayScale,
        alpha = overlayAlpha
    )
}

fun resolveSceneMergeDropTarget(
    point: Offset,
    frames: Map<Long, Rect>,
    draggingId: Long?
): Long? {
    // Frames are checked in map iteration order and the dragged cell's own frame is skipped, so
    // with overlapping frames the first match wins.
    val sourceId = draggingId ?: return null
    return frames
        .asSequence()
        .firstOrNull { (id, frame) -> id != sourceId && frame.contains(point) }
        ?.key
}

/**
 * Searches the sections in order and returns the first cell with the id, or null.
 */
fun findPhotoGridCell(
    sections: List<PhotoGridSection>,
    id: Long
): PhotoGridCellData? = sections
    .asSequence()
    .flatMap { it.items.asSequence() }
    .firstOrNull { it.id == id }

/**
 * Example: left 0, right 100, top 20 and bottom 60 give (50, 40).
 */
val Rect.center: Offset
    get() = Offset(
        x = (left + right) / 2f,
        y = (top + bottom) / 2f
    )
