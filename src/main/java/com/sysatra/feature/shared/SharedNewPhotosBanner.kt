/*
 * Draws a full-width, tappable banner that announces unseen photos, or draws nothing when the
 * count is zero or negative. The count goes through formatUnseenPhotoBannerCount before it fills
 * the title string resource. A subtitle and a trailing arrow sit beside an unseen-dot marker in
 * one row. The whole surface calls onClick when tapped.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.components.UnseenDot
import com.sysatra.core.design.theme.SysaTraColors

/** Banner shown when unseen photos exist; renders nothing for a non-positive count. */
@Composable
fun SharedNewPhotosBanner(
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A count of 0 or less returns before any layout is emitted, so the banner takes up no space.
    if (count <= 0) return
    // The border below builds its own RoundedCornerShape(12.dp), so its radius must change
    // together with this one to keep the outline on the surface edge.
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, SysaTraColors.accent.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        shape = shape,
        color = SysaTraColors.accent.copy(alpha = 0.14f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UnseenDot(size = 8)
            // weight(1f) gives the text column all width left after the dot and icon, which pushes
            // the arrow to the far end.
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                // The formatted count is the only format argument, so for a count of 3 the title
                // receives formatUnseenPhotoBannerCount(3).
                Text(
                    text = stringResource(
                        R.string.shared_new_photos_banner_title,
                        formatUnseenPhotoBannerCount(count),
                    ),
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                Text(
                    text = stringResource(R.string.album_unseen_filter_subtitle),
                    style = MaterialTheme.typography.labelSmall,
                    color = SysaTraColors.textSecondary,
                )
            }
            // A null content description makes the arrow decorative, because the clickable surface
            // already carries the action.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = SysaTraColors.textTertiary,
            )
        }
    }
}
