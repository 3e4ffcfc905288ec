/*
 * Animates viewer content between a thumbnail's window bounds and full screen. The remember
 * function owns a progress value (0 at the origin, 1 at full screen), grows it once an origin is
 * known, and returns a suspend dismiss action that shrinks it before calling onDismiss. Callers
 * pass the progress value into photoViewerHeroLayer, which turns it into scale, offset and alpha.
 * reportHeroOrigin captures the origin from a laid-out thumbnail.
 */
package com.sysatra.feature.timeline

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun rememberPhotoViewerHeroTransition(
    origin: PhotoViewerHeroOrigin?,
    onDismiss: () -> Unit,
): Pair<Animatable<Float, AnimationVector1D>, suspend () -> Unit> {
    // Keyed on origin so each new origin gets a fresh value; without an origin it starts at 1, so
    // the layer modifier adds nothing.
    val progress = remember(origin) { Animatable(if (origin == null) 1f else 0f) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(origin) {
        if (origin == null) return@LaunchedEffect
        progress.snapTo(0f)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = spring(
                dampingRatio = 0.85f,
                stiffness = Spring.StiffnessMediumLow,
            ),
        )
    }

    val dismissWithHero: suspend () -> Unit = remember(origin, progress, onDismiss) {
        {
            // The shrink is skipped when there is no origin or progress is already 0, but
            // onDismiss runs in both cases.
            if (origin != null && progress.value > 0f) {
                progress.animateTo(
                    targetValue = 0f,
                    animationSpec = spring(
                        dampingRatio = 0.88f,
                        stiffness = 1500f,
                    ),
                )
            }
            onDismiss()
        }
    }

    return progress to dismissWithHero
}

@Composable
fun Modifier.photoViewerHeroLayer(
    progress: Float,
    origin: PhotoViewerHeroOrigin?,
): Modifier {
    // With no origin, or once fully open, no graphics layer is added.
    if (origin == null || progress >= 1f) return this

    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    val heroBounds = origin.bounds
    // Start scale is the origin's share of the screen, clamped to 0.05–1; a 270px-wide thumbnail
    // on a 1080px screen starts at 0.25.
    val startScaleX = (heroBounds.width / screenWidthPx).coerceIn(0.05f, 1f)
    val startScaleY = (heroBounds.height / screenHeightPx).coerceIn(0.05f, 1f)
    val targetCenterX = heroBounds.left + heroBounds.width / 2f
    val targetCenterY = heroBounds.top + heroBounds.height / 2f
    val screenCenterX = screenWidthPx / 2f
    val screenCenterY = screenHeightPx / 2f

    // Grows the content from the origin's bounds to full screen as progress goes from 0 to 1.
    return graphicsLayer {
        scaleX = startScaleX + (1f - startScaleX) * progress
        scaleY = startScaleY + (1f - startScaleY) * progress
        // The offset shrinks linearly: at 0 the content's centre sits on the origin's centre, and
        // at 1 it sits on the screen's centre.
        val t = 1f - progress
        translationX = (targetCenterX - screenCenterX) * t
        translationY = (targetCenterY - screenCenterY) * t
        alpha = 0.4f + 0.6f * progress
    }
}

internal fun LayoutCoordinates.toHeroOrigin(): PhotoViewerHeroOrigin =
    PhotoViewerHeroOrigin(boundsInWindow())

/**
 * This fires on every global layout pass, so the reported bounds follow the thumbnail as it moves.
 */
internal fun Modifier.reportHeroOrigin(onOrigin: (PhotoViewerHeroOrigin) -> Unit): Modifier =
    onGloballyPositioned { coordinates -> onOrigin(coordinates.toHeroOrigin()) }
