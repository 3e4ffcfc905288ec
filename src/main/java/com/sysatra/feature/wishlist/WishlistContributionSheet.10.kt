package com.sysatra.feature.wishlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPoiPhotoTap

/**
 * Tapping a star reports its 1-based position, so taps yield 1..5 and never 0. A score of 0 leaves
 * every star outlined, and a score above 5 fills all five.
 */
@Composable
private fun SubscoreRow(label: String, score: Int, enabled: Boolean, onScoreChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            color = SysaTraColors.textSecondary,
        )
        Row(verticalAlignment = Alignment.Top) {
            // Five stars; the ones up to the current score are filled.
        for (i in 1 until 6) {
                // Size comes before clickable and padding after it, so each star has a 36dp touch
                // target while the glyph is drawn in the 16dp left inside.
                Icon(
                    imageVector = if (i <= score) Icons.Filled.Star else Icons.Outlined.OutlinedStar,
                    contentDescription = null,
                    tint = if (i <= score) SysaTraColors.primary else SysaTraColors.textTertiary.copy(alpha = 0.45f),
                    modifier = Modifier
                        .size(36.dp)
                        .clickable(enabled = enabled) { onScoreChange(i) }
                        .padding(10.dp),
                )
            }
        }
    }
}

@Composable
private fun PhotoCard(
    photos: List<WishlistGpsStill>,
    title: String,
    subtitle: String,
    caption: String,
    onClick: () -> Unit,
    selected: Boolean,
    onTap: (Int, WishlistPoiPhotoTap) -> Unit,
) {
    SurfaceCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the leftover width, which keeps the caption pinned to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 14.sp, color = SysaTraColors.textPrimary)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, fontSize = 12.sp, color = SysaTraColors.textTertiary)
            }
            Text(caption, fontSize = 12.sp, color = SysaTraColors.textTertiary)
        }
        Spacer(Modifier.height(10.dp))
        // onClick fires on a long press of a thumbnail; plain taps go to onTap.
        PoiHorizontalThumbnailScroller(
            tasks = photos,
            selected = selected,
            contentPadding = PaddingValues(0.dp),
            onLongPress = onClick,
            onTap = onTap,
        )
    }
}
