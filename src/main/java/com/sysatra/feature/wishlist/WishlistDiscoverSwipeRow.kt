/*
 * Shows a row whose content slides toward the start edge to uncover two action buttons fixed at
 * its end edge. An AnchoredDraggableState with Closed and Open anchors tracks the drag. A
 * SideEffect sets those anchors after each composition, and the offset the state reports moves the
 * foreground. The buttons sit in a layer beneath the foreground, which is drawn on top with its
 * own background.
 */
package com.sysatra.feature.wishlist

import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import kotlin.math.roundToInt

/**
 * The Open anchor lies at the sum of both button widths, so a fully opened row uncovers exactly
 * the strip: 132 + 96 = 228 dp.
 */
private val DiscoverCopyWidth = 132.dp
private val DiscoverHideWidth = 96.dp
private val DiscoverTeal = Color(0xFF2A9D8F)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WishlistDiscoverSwipeRow(
    copyLabel: String,
    hideLabel: String,
    onCopy: () -> Unit,
    onHide: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Converted at the current density, so at density 2 the reveal distance is 456 px.
    val revealWidthPx = with(density) { (DiscoverCopyWidth + DiscoverHideWidth).toPx() }

    // Remembered without keys, so the state and its drag position survive recomposition. The
    // threshold lambdas keep the density from the first composition. On release, a drag past half
    // the anchor gap (114 of 228 dp) settles on the far anchor.
    val swipeState = remember {
        AnchoredDraggableState(
            initialValue = DiscoverReveal.Closed,
            positionalThreshold = { totalDistance -> totalDistance * 0.5f },
            velocityThreshold = { with(density) { 125.dp.toPx() } },
            snapAnimationSpec = tween(),
            decayAnimationSpec = exponentialDecay(),
        )
    }

    // Keep the open anchor in sync with the combined width of both action buttons.
    SideEffect {
        val nextAnchors = DraggableAnchors {
            DiscoverReveal.Closed at 0f
            DiscoverReveal.Open at -revealWidthPx
        }
        // positionOf returns NaN while no Open anchor exists, and NaN never compares equal, so the
        // first pass always installs anchors. Later passes replace them only when the reveal width
        // in pixels changes.
        if (swipeState.anchors.positionOf(DiscoverReveal.Open) != -revealWidthPx) {
            swipeState.updateAnchors(nextAnchors)
        }
    }

    // The offset is NaN until anchors exist, so the content falls back to the closed position at
    // 0. It is rounded to whole pixels for IntOffset.
    val offsetX = swipeState.offset
        .takeUnless { it.isNaN() }
        ?.roundToInt()
        ?: 0

    Box(Modifier.fillMaxWidth()) {
        // matchParentSize lets the foreground content set the row's size, and the buttons stretch
        // to that height instead of affecting it.
        Box(Modifier.matchParentSize()) {
            Row(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight(),
                verticalAlignment = Alignment.Top,
            ) {
                // Hide comes first, so Copy sits at the end edge and is the first button
                // uncovered.
                DiscoverSwipeButton(
                    label = hideLabel,
                    color = Color(0xFF8E8E93),
                    width = DiscoverHideWidth,
                    onClick = onHide,
                )
                DiscoverSwipeButton(
                    label = copyLabel,
                    color = DiscoverTeal,
                    width = DiscoverCopyWidth,
                    onClick = onCopy,
                )
            }
        }
        // In RTL, offset mirrors x and reverseDirection flips drag deltas to match. Either way, a
        // swipe away from the end edge heads toward Open.
        val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX, 0) }
                .anchoredDraggable(
                    state = swipeState,
                    orientation = Orientation.Horizontal,
                    reverseDirection = isRtl,
                )
                .background(SysaTraColors.background),
        ) {
            content()
        }
    }
}

@Composable
private fun DiscoverSwipeButton(
    label: String,
    color: Color,
    width: Dp,
    onClick: () -> Unit,
) {
    // Clickable comes before padding, so the whole fixed-width box is tappable, including its
    // padding.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(width)
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
    }
}
