/*
 * Loads reactions once for each album and fingerprint pair, then draws up to sixteen of them as
 * white text bullets that slide right to left across the container in an endless loop. Each
 * bullet's lane comes from its index modulo four, and its start delay grows with its index, so
 * bullets fill the lanes in turn and set off at staggered times. Lane spacing comes from half of
 * the container height.
 */
package com.sysatra.feature.albums

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.sysatra.core.widgetfeed.WidgetFeedPresentation
import com.sysatra.core.widgetfeed.WidgetReaction
import kotlin.math.roundToInt

/** Reactions flying horizontally across the container in staggered lanes. */
@Composable
fun ReactionDanmakuOverlay(
    albumId: String,
    fingerprintId: String,
    modifier: Modifier = Modifier,
    model: ReactionDanmakuViewModel = hiltViewModel(),
) {
    // Keying on both ids resets the list to empty when either id changes, so the previous album's
    // reactions are not shown while the new load runs.
    var items by remember(albumId, fingerprintId) { mutableStateOf<List<WidgetReaction>>(emptyList()) }
    LaunchedEffect(albumId, fingerprintId) {
        items = model.load(albumId, fingerprintId)
    }
    // Nothing is composed while the list is empty, including when a load returns no reactions.
    if (items.isEmpty()) return

    BoxWithConstraints(modifier.fillMaxSize()) {
        val containerWidthPx = with(LocalDensity.current) { maxWidth.toPx() }
        // The lanes share the top half of the height, with a 28dp minimum each; for example, a
        // 400px height gives 50px lanes at y 0, 50, 100 and 150.
        val laneHeightPx = with(LocalDensity.current) {
            (maxHeight.toPx() * 0.5f / DANMAKU_LANE_COUNT).coerceAtLeast(28.dp.toPx())
        }
        // For example, index 5 gets lane 1 and a 3500ms delay.
        items.take(DANMAKU_MAX_BULLETS).forEachIndexed { index, reaction ->
            DanmakuBullet(
                text = WidgetFeedPresentation.tickerText(reaction),
                lane = index % DANMAKU_LANE_COUNT,
                delayMs = index * DANMAKU_STAGGER_MS,
                containerWidthPx = containerWidthPx,
                laneHeightPx = laneHeightPx,
            )
        }
    }
}

@Composable
private fun DanmakuBullet(
    text: String,
    lane: Int,
    delayMs: Int,
    containerWidthPx: Float,
    laneHeightPx: Float,
) {
    val transition = rememberInfiniteTransition(label = "danmaku-$text-$lane")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = DANMAKU_FLIGHT_MS, delayMillis = delayMs, easing = LinearEasing),
        ),
        label = "flight",
    )
    // This is a width estimate of 28px per character, not a measurement; 10 characters give 280.
    val bulletWidth = text.length * 28f
    // At progress 0 the bullet sits just past the right edge, and at 1 it is fully past the left
    // edge; with a 1000px width and a 280px bullet, progress 0.5 gives 1000 - 640 = 360.
    val xOffset = containerWidthPx - progress * (bulletWidth + containerWidthPx)
    Text(
        text = text,
        modifier = Modifier.offset {
            // The y offset is the top of the bullet's lane.
            IntOffset(xOffset.roundToInt(), (lane * laneHeightPx).roundToInt())
        },
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        style = TextStyle(shadow = Shadow(color = Color.Black.copy(alpha = 0.55f), blurRadius = 6f)),
    )
}

private const val DANMAKU_MAX_BULLETS = 16
private const val DANMAKU_LANE_COUNT = 4
private const val DANMAKU_STAGGER_MS = 700
/**
 * With linear easing, each crossing takes this long at a constant speed.
 */
private const val DANMAKU_FLIGHT_MS = 7000
