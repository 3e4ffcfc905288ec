/*
 * Draws a cover in layers. A gradient toned from `seed` always fills the box, an image cropped to
 * fill sits over it when one is found, and an overlay at the bottom-start holds whichever text
 * lines apply.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.sysatra.feature.wishlist.domain.wishlistEditorialCoverTone

/**
 * Magazine-style face of a wishlist cover: the first cover image (or [localCoverUri]) when there
 * is one, otherwise a gradient toned from [seed], with [title] and [subtitle] when not blank.
 */
@Composable
fun WishlistMagazineFace(
    title: String,
    subtitle: String,
    category: String,
    seed: String,
    coverUrls: List<String>,
    compact: Boolean,
    routeStops: List<String>,
    localCoverUri: String?,
    showStops: Boolean,
    modifier: Modifier = Modifier,
) {
    // The tone is recomputed only when `seed` changes.
    val tone = remember(seed) { wishlistEditorialCoverTone(seed) }
    // Wraps 200 + hueShift·360 into [0, 360). Kotlin's `%` keeps the dividend's sign, so the value
    // is wrapped twice, because `Color.hsv` rejects hues outside 0..360. For example, hueShift
    // −0.75 gives −70, then 290.
    val hue = ((200f + tone.hueShift * 360f) % 360f + 360f) % 360f
    // A non-blank local URI wins; otherwise the first non-blank URL is used. Blank entries are
    // skipped, and null means no image.
    val cover = localCoverUri?.takeIf { it.isNotBlank() } ?: coverUrls.firstOrNull { it.isNotBlank() }
    // The gradient stays visible wherever the image has not drawn.
    Box(
        modifier.background(
            Brush.verticalGradient(
                listOf(
                    Color.hsv(hue, 0.3f, tone.top),
                    Color.hsv(hue, 0.3f, tone.mid),
                    Color.hsv(hue, 0.3f, tone.bottom),
                ),
            ),
        ),
    ) {
        if (cover != null) {
            // `category` serves as the image's content description.
            AsyncImage(
                model = cover,
                contentDescription = category,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The overlay column is left out when no line would show; the stops line needs both
        // `showStops` and at least one stop.
        if (title.isNotBlank() || subtitle.isNotBlank() || (showStops && routeStops.isNotEmpty())) {
            // Compact mode halves the padding and shrinks the title from 22 to 15 sp.
            Column(Modifier.align(Alignment.BottomStart).padding(if (compact) 8.dp else 16.dp)) {
                if (title.isNotBlank()) {
                    Text(title, color = Color.White, fontSize = if (compact) 15.sp else 22.sp, fontWeight = FontWeight.SemiBold)
                }
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = Color.White, fontSize = 13.sp)
                }
                if (showStops && routeStops.isNotEmpty()) {
                    Text(routeStops.joinToString(" · "), color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}
