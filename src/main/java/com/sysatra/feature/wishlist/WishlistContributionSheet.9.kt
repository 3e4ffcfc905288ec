package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star as FilledStar
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistPoiStarGlyph

/**
 * Draws one rating star: outlined when empty, filled, or a half star made by
 * clipping a filled star to the left half over an outlined one.
 */
@Composable
private fun StarGlyph(glyph: WishlistPoiStarGlyph) {
    // The 44.dp slot is wider than the 32.dp star, so every glyph takes the same space and is
    // centred with 6.dp on each side.
    Box(
        modifier = Modifier.size(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        when (glyph) {
            WishlistPoiStarGlyph.Empty -> {
                // Uses the same dimmed tint and alpha as the outline of the half star, so the
                // empty parts of both glyphs look the same.
                Icon(
                    imageVector = Icons.Outlined.Star,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = SysaTraColors.textTertiary.copy(alpha = 0.45f),
                )
            }
            WishlistPoiStarGlyph.Filled -> {
                Icon(
                    imageVector = Icons.Filled.FilledStar,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = SysaTraColors.primary,
                )
            }
            WishlistPoiStarGlyph.Half -> {
                Box(modifier = Modifier.size(32.dp)) {
                    // The outline is drawn first because later Box children paint over earlier
                    // ones.
                    Icon(
                        imageVector = Icons.Outlined.Star,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        tint = SysaTraColors.textTertiary.copy(alpha = 0.45f),
                    )
                    // Spans 0.5 of the 32.dp slot (16.dp) and clips anything drawn past that edge.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(0.5f)
                            .clipToBounds(),
                    ) {
                        Icon(
                            imageVector = Icons.Filled.FilledStar,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = SysaTraColors.primary,
                        )
                    }
                }
            }
        }
    }
}
