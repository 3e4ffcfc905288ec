/*
 * Shows a swipeable stack of page cards. A pointer loop watches each touch on the Initial pass and
 * claims it only when wishlistCoverClaimsHorizontal agrees, then writes the drag distance in dp
 * into dragX. On release, wishlistCoverSettledIndex picks the target page, dragX is animated to
 * zero or one card width, and then index is committed and dragX reset. Each composition turns
 * index, dragX and width into cards through wishlistCoverCards, and each card is drawn with its
 * own offset and rotation. index, dragX and the settle job are shared by the gesture coroutine and
 * the composition.
 */
package com.sysatra.feature.wishlist

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.sysatra.feature.wishlist.domain.WishlistCoverPage
import com.sysatra.feature.wishlist.domain.wishlistCoverCards
import com.sysatra.feature.wishlist.domain.wishlistCoverClaimsHorizontal
import com.sysatra.feature.wishlist.domain.wishlistCoverSettledIndex
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

@Composable
fun WishlistCoverFlip(
    pages: List<WishlistCoverPage>,
    modifier: Modifier = Modifier,
    page: @Composable (WishlistCoverPage) -> Unit,
) {
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()
    // index and dragX are keyed on pages, so a new list starts at page 0 with no drag; width is
    // not keyed and keeps its last measurement.
    var index by remember(pages) { mutableIntStateOf(0) }
    var dragX by remember(pages) { mutableFloatStateOf(0f) }
    var width by remember { mutableFloatStateOf(0f) }
    // This one-slot array keeps the running settle Job across gestures without being state, so a
    // later claimed drag can cancel it.
    val settleJob = remember { arrayOf<Job?>(null) }
    val currentIndex by rememberUpdatedState(index)
    val currentWidthDp by rememberUpdatedState(width)

    // Clamps a stale index, so with 3 pages an index of 5 becomes 2. With no pages both bounds are
    // 0, and no card passes the indices check further down.
    val safeIndex = index.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
    // Width starts at 0 before the first measurement, and the 48 dp floor keeps the card travel
    // above zero.
    val flipWidthDp = max(width, 48f)
    val cards = wishlistCoverCards(
        pageCount = pages.size,
        index = safeIndex,
        dragX = dragX,
        travel = flipWidthDp,
    )

    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { size ->
                width = with(density) { size.width.toDp().value }
            }
            .pointerInput(pages) {
                // With zero or one page no gesture handling is installed, so nothing can be
                // dragged.
                if (pages.size <= 1) return@pointerInput

                val scale = this.density
                val dragClaimPx = 8.dp.toPx()
                awaitEachGesture {
                    var claimed = false
                    var totalDragX = 0f
                    var totalDragY = 0f
                    // The Initial pass and requireUnconsumed = false let this loop see the touch
                    // before child content does, even if a child already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    val velocityTracker = FingerVelocitySampler()
                    velocityTracker.add(
                        timeMillis = down.uptimeMillis,
                        x = down.position.x,
                        y = down.position.y,
                    )

                    try {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            // The gesture ends when the first pointer is gone or lifted.
                            val change = event.changes.firstOrNull { it.id == down.id }
                                ?: break
                            if (!change.pressed) break
                            // Movement is counted even if a child consumed it.
                            val drag = change.positionChangeIgnoreConsumed()
                            totalDragX += drag.x
                            totalDragY += drag.y
                            velocityTracker.add(
                                timeMillis = change.uptimeMillis,
                                x = change.position.x,
                                y = change.position.y,
                            )
                            val horizontal = wishlistCoverClaimsHorizontal(
                                pageCount = pages.size,
                                translationX = totalDragX / scale,
                                translationY = totalDragY / scale,
                                velocityX = velocityTracker.velocityX() / scale,
                                velocityY = velocityTracker.velocityY() / scale,
                            )
                            // Until claimed, a horizontal verdict cancels any running settle so it
                            // stops writing dragX. A drag of 8 dp on either axis without that
                            // verdict abandons the gesture to the children. Smaller movement keeps
                            // waiting without consuming anything.
                            if (!claimed) {
                                if (horizontal) {
                                    settleJob[0]?.cancel()
                                    claimed = true
                                } else if (abs(totalDragX) >= dragClaimPx || abs(totalDragY) >= dragClaimPx) {
                                    break
                                } else {
                                    continue
                                }
                            }
                            // Once claimed, every change is consumed so children do not react, and
                            // dragX follows the total drag in dp.
                            change.consume()
                            dragX = totalDragX / scale
                        }
                    } finally {
                        // A claimed drag always settles, even when the gesture is cancelled.
                        if (!claimed) {
                            // An unclaimed gesture leaves index and dragX as they were.
                            return@awaitEachGesture
                        }
                        val dragDx = totalDragX / scale
                        val velocityDx = velocityTracker.velocityX() / scale
                        val settled = wishlistCoverSettledIndex(
                            current = currentIndex,
                            count = pages.size,
                            translationX = dragDx,
                            velocityX = velocityDx,
                        )
                        val targetWidth = max(currentWidthDp, 48f)
                        // With a width of 360 dp, a higher settled page slides to -360, a lower
                        // one to +360, and the same page springs back to 0.
                        val target = when {
                            settled == currentIndex -> 0f
                            settled > currentIndex -> -targetWidth
                            else -> targetWidth
                        }
                        // The animation starts from the last drag offset, so the cards do not jump
                        // on release.
                        val start = totalDragX / scale
                        settleJob[0] = coroutineScope.launch {
                            Animatable(start).animateTo(
                                targetValue = target,
                                animationSpec = tween(220, easing = EaseOut),
                            ) {
                                dragX = value
                            }
                            // If the settle job is cancelled by a new claimed drag, animateTo
                            // throws and neither of these steps runs. index then keeps its old
                            // value and the new drag overwrites dragX.
                            if (settled != currentIndex) {
                                index = settled
                            }
                            // Resetting dragX in the same step as the index change lets the new
                            // page appear centered rather than shifted by one width.
                            dragX = 0f
                        }
                    }
                }
            },
    ) {
        // Each card is placed relative to safeIndex by its pageDelta, and cards whose page falls
        // outside the list are skipped.
        cards.forEach { card ->
            val pageIndex = safeIndex + card.pageDelta
            if (pageIndex in pages.indices) {
                // card.offsetX is in dp, while graphicsLayer translation takes pixels.
                val horizontalOffsetPx = with(density) { card.offsetX.dp.toPx() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            translationX = horizontalOffsetPx
                            rotationZ = card.rotationDegrees
                        },
                ) {
                    page(pages[pageIndex])
                }
            }
        }
    }
}
