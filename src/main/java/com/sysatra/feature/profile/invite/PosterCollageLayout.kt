package com.sysatra.feature.profile.invite

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Collage geometry for the invite poster header: a hero photo with a rotated photo on each side.
 *
 * The [heroTopLeft]/[trailingTopLeft]/[leadingTopLeft] helpers return offsets from the collage
 * footprint origin (top-start).
 */
internal object PosterCollageLayout {
    const val sidePhotoAlpha = 0.92f

    val containerHorizontalPadding = 24.dp

    val heroWidth = 280.dp
    val heroHeight = 360.dp
    val trailingSideWidth = 180.dp
    val trailingSideHeight = 240.dp
    val trailingSideRotation = 6f
    val trailingSideOffsetX = 210.dp
    val trailingSideOffsetY = 8.dp
    val leadingSideWidth = 200.dp
    val leadingSideHeight = 260.dp
    val leadingSideRotation = -8f
    val leadingSideOffsetX = (-210).dp
    val tileCornerRadius = 12.dp
    val tileBorderWidth = 6.dp
    val tileShadowElevation = 10.dp

    // The footprint is as tall as the hero; the side photos are placed relative to its centerline.
    val collageFootprintWidth = 620.dp
    /**
     * The footprint height equals the hero height, so the hero's top offset is always 0.
     */
    val collageFootprintHeight = heroHeight
    val containerHeight = collageFootprintHeight

    /** Horizontal centerline of the collage — the hero photo's center. */
    val collageCenterX: Dp get() = collageFootprintWidth / 2f

    // --- Absolute top-left positions (offset from the collage footprint origin, top-start-aligned) ---
    fun heroTopLeft(): Pair<Dp, Dp> =
        Pair((collageFootprintWidth - heroWidth) / 2f, (collageFootprintHeight - heroHeight) / 2f)

    /**
     * x = 310 + 210 − 90 = 430 and y = 60 + 8 = 68, so the right edge sits at 610, inside the 620
     * footprint before rotation.
     */
    fun trailingTopLeft(): Pair<Dp, Dp> =
        Pair(
            collageCenterX + trailingSideOffsetX - trailingSideWidth / 2f,
            (collageFootprintHeight - trailingSideHeight) / 2f + trailingSideOffsetY,
        )

    /**
     * x = 310 − 210 − 100 = 0 and y = 50, so this photo starts at the footprint's start edge. A
     * larger width or offset pushes x negative.
     */
    fun leadingTopLeft(): Pair<Dp, Dp> =
        Pair(
            collageCenterX + leadingSideOffsetX - leadingSideWidth / 2f,
            (collageFootprintHeight - leadingSideHeight) / 2f,
        )
}
